/*
 * Collecting the flow subscribes. The requests go out from onSubscription, so the responses are
 * already being listened for before TWS can answer. Each response then passes one error check per
 * request id. Account messages are buffered per request until that request's end marker arrives,
 * and only then is a snapshot emitted. When collection ends, a cancel goes out for each id TWS did
 * not end, but only if the requests were written.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelAccountUpdatesMultiRequest
import com.weldenor.trading.ib.tws.api.request.ReqAccountUpdatesMultiRequest
import com.weldenor.trading.ib.tws.api.response.AccountUpdateMultiEndResponse
import com.weldenor.trading.ib.tws.api.response.AccountUpdateMultiMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.UpdateAccountValueResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription

/**
 * Account values of several accounts, one subscription per account. Per account the values up to TWS's
 * end marker come as one [AccountValues] snapshot, every later change as an [AccountValueUpdate]. The
 * subscriptions are cancelled when the collector stops, unless TWS ended them.
 */
class AccountUpdatesMultiCommand(vararg val accounts: String) : TwsCommand<Flow<AccountUpdatesMultiCommand.FlowItem>> {

    /** What the flow emits. */
    sealed interface FlowItem

    data class AccountValues(val values: List<UpdateAccountValueResponse>) : FlowItem

    data class AccountValueUpdate(val response: UpdateAccountValueResponse) : FlowItem

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): Flow<FlowItem> = flow {
        // Each account takes a fresh id from the connection's shared counter, drawn anew on every
        // collection. For example, accounts "A" and "B" with next id 5 give {5: "A", 6: "B"}. A
        // duplicated account name gets two ids of its own.
        val requestIdToAccount = accounts.associateBy { state.getAndIncrementNextValidId() }
        val buffers = requestIdToAccount.keys.associateWith { mutableListOf<UpdateAccountValueResponse>() }
        // These are ids whose end marker has arrived. From then on, their messages are emitted one
        // by one instead of being buffered.
        val ended = mutableSetOf<Int>()
        // This becomes true only after every request has been written. If collection stops
        // earlier, no cancel is sent.
        var subscribed = false

        responseFlow
            .onSubscription {
                requestIdToAccount.forEach { (requestId, account) ->
                    RequestParser.writeRequest(streamToTws, ReqAccountUpdatesMultiRequest(requestId, account, null, false), state)
                }
                subscribed = true
            }
            .dewrapExceptionAndThrow()
            .checkForErrorsOf(requestIdToAccount.keys)
            .onCompletion { cause ->
                if (subscribed) unsubscribeQuietly {
                    requestIdToAccount.keys.filter { !endedByTws(cause, it) }.forEach {
                        RequestParser.writeRequest(streamToTws, CancelAccountUpdatesMultiRequest(it), state)
                    }
                }
            }
            .collect { response ->
                when (response) {
                    is AccountUpdateMultiMessageResponse -> {
                        // Other requests share the same response stream, so their messages are
                        // skipped here.
                        if (response.requestId !in requestIdToAccount) return@collect
                        val value = UpdateAccountValueResponse(
                            key = response.key,
                            value = response.value,
                            currency = response.currency,
                            accountName = response.account,
                        )
                        if (response.requestId in ended) emit(AccountValueUpdate(value))
                        else buffers.getValue(response.requestId) += value
                    }
                    is AccountUpdateMultiEndResponse -> {
                        // ended.add is false for a repeated end marker, so each id yields at most
                        // one snapshot.
                        if (response.requestId !in requestIdToAccount || !ended.add(response.requestId)) return@collect
                        // toList emits a copy, so the snapshot does not change if the buffer is
                        // later written to.
                        emit(AccountValues(buffers.getValue(response.requestId).toList()))
                    }
                    else -> {}
                }
            }
    }

    /**
     * Wraps the flow once per id, each check around the previous one, so an error for any of the
     * ids is caught.
     */
    private fun Flow<TwsResponse>.checkForErrorsOf(requestIds: Set<Int>): Flow<TwsResponse> =
        requestIds.fold(this) { flow, requestId -> flow.checkForErrorResponse(requestId, this@AccountUpdatesMultiCommand) }

    /**
     * accounts is an array, so toList is needed to print its contents.
     */
    override fun toString(): String = "AccountUpdatesMultiCommand(accounts = ${accounts.toList()})"
}
