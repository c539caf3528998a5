/*
 * Performs the start handshake with the trading API: the start request is written only after
 * collection of the shared response flow begins, so no reply can be missed. Replies of the two
 * wanted types are stored as they arrive, in either order, and the result is built once both have
 * been seen.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.StartApiRequest
import com.weldenor.trading.ib.tws.api.response.ManagedAccountsResponse
import com.weldenor.trading.ib.tws.api.response.NextValidIdResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription

data class StartApiCommand(
    private val clientId: Int,
    private val optionalCapabilities: String? = null,
) : TwsCommand<StartApiCommand.Result> {

    init {
        // A negative client id fails construction with IllegalArgumentException.
        require(clientId >= 0)
    }

    data class Result(
        val accounts: List<String>,
        val nextValidId: Int,
    )

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<kotlin.Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): Result {

        /**
         * Set by the onEach step below; a later reply of the same type overwrites an earlier one.
         */
        var managedAccountsResponse: ManagedAccountsResponse? = null
        var nextValidIdResponse: NextValidIdResponse? = null

        // The request is written once the collector has subscribed to the response flow
        val flow = responseFlow.onSubscription {
            val request = StartApiRequest(VERSION, clientId, optionalCapabilities)
            RequestParser.writeRequest(streamToTws, request, state)
        }.dewrapExceptionAndThrow()
            .onEach {
                when (it) {
                    is ManagedAccountsResponse -> {
                        managedAccountsResponse = it
                    }

                    is NextValidIdResponse -> nextValidIdResponse = it
                    else -> {}
                }
            }

        /**
         * first keeps collecting until both replies are stored, then stops the collection; replies
         * of any other type are ignored.
         */
        flow.first { managedAccountsResponse != null && nextValidIdResponse != null }

        /**
         * Both !! are safe here only because first returned after its predicate held.
         */
        val accounts = managedAccountsResponse!!.accountsList.map { e -> e.account }
        val nextValidId = nextValidIdResponse!!.nextValidId
        return Result(accounts, nextValidId)
    }

    companion object {
        /**
         * Sent as the version of each StartApiRequest built by execute.
         */
        const val VERSION = 2
    }
}
