/*
 * Requests a one-off account summary for a group and a set of tags, then collects the matching
 * replies into a list of entries. The request is written once the collector has subscribed to the
 * shared response flow. Only replies carrying this request id are kept, collection stops at the
 * end marker, and a cancel request follows whenever the original request was sent.
 */
package com.weldenor.trading.lot.business.tws

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.command.checkForErrorResponse
import com.weldenor.trading.ib.tws.api.command.filterByRequestId
import com.weldenor.trading.ib.tws.api.command.unsubscribeQuietly
import com.weldenor.trading.ib.tws.api.request.CancelAccountSummaryRequest
import com.weldenor.trading.ib.tws.api.request.ReqAccountSummaryRequest
import com.weldenor.trading.ib.tws.api.response.AccountSummaryEndResponse
import com.weldenor.trading.ib.tws.api.response.AccountSummaryResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponseWithRequestId
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList

/**
 * Eine Momentaufnahme-Abfrage per [ReqAccountSummaryRequest] / [AccountSummaryResponse].
 */
data class AccountSummaryCommand(
    val group: String = ALL_ACCOUNTS,
    val tags: List<String>
) : TwsCommand<List<AccountSummaryCommand.Entry>> {

    data class Entry(
        val account: String,
        val tag: String,
        val value: String?,
        val currency: String?
    )

    init {
        /**
         * Rejects an empty tag list when the command is constructed, so no request is ever built
         * without tags.
         */
        require(tags.isNotEmpty()) { "Mindestens einen Tag angeben (tags darf nicht leer sein)." }
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<out Result<TwsResponse>>,
        state: TwsCommunicationState
    ): List<Entry> {
        // The id is reserved here and used for the request, for filtering replies and for the
        // cancel.
        val reqId = state.getAndIncrementNextValidId()
        var subscribed = false
        try {
            // Error replies for this id are turned into exceptions before filtering. takeWhile
            // ends collection at the end marker and leaves that marker out of the result.
            return responseFlow
                .onSubscription {
                    // The request is sent only after subscribing, so replies that arrive right
                    // after the write still reach this collector.
                    RequestParser.writeRequest(
                        streamToTws,
                        ReqAccountSummaryRequest(reqId, group, tags.joinToString(",")),
                        state
                    )
                    // This flag is set only after the write succeeds, so a failed write sends no
                    // cancel.
                    subscribed = true
                }
                .dewrapExceptionAndThrow()
                .checkForErrorResponse(reqId, this)
                .filterIsInstance<TwsResponseWithRequestId>()
                .filterByRequestId(reqId)
                .takeWhile { it !is AccountSummaryEndResponse }
                .filterIsInstance<AccountSummaryResponse>()
                .map { Entry(it.group, it.tag, it.value, it.currency) }
                .toList()
        } finally {
            // Runs on success, on failure and on coroutine cancellation.
            if (subscribed) {
                unsubscribeQuietly { RequestParser.writeRequest(streamToTws, CancelAccountSummaryRequest(reqId), state) }
            }
        }
    }

    companion object {
        const val ALL_ACCOUNTS = "All"

        const val LEDGER = "\$LEDGER"
    }
}
