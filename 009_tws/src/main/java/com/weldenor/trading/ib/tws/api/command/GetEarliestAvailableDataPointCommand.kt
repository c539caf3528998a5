/*
 * Asks TWS for the earliest timestamp at which data of the chosen kind exists for a contract, and
 * returns it as a LocalDateTime. The command takes a fresh request id and subscribes to the shared
 * response flow. It writes the request only once subscribed, so a fast reply cannot be missed. It
 * then waits for the first head-timestamp response carrying that id, passing responses through an
 * error check for the id on the way. When collection ends, a cancel is sent unless endedByTws
 * reports that TWS itself ended the request.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.request.CancelHeadTimestampRequest
import com.weldenor.trading.ib.tws.api.request.ReqHeadTimestampRequest
import com.weldenor.trading.ib.tws.api.response.HeadTimestampResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toLocalDateTime
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.WhatToShow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription
import kotlinx.datetime.LocalDateTime

data class GetEarliestAvailableDataPointCommand(
    val contract: IContract,
    val includeExpired: Boolean = true,
    val useRTH: Boolean,
    val whatToShow: WhatToShow
) : TwsCommand<LocalDateTime> {
    init {
        // Construction with AGGTRADES throws IllegalArgumentException before any request is made.
        require(whatToShow != WhatToShow.AGGTRADES)
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): LocalDateTime {
        // Use a unique ID so we correctly filter the stream
        val requestId = state.getAndIncrementNextValidId()

        // Register collector
        lateinit var subscribe: Flow<HeadTimestampResponse>
        var subscribed: Boolean = false
        // The chain is only assembled here; nothing is written or collected until first() below
        // starts collection.
        subscribe = responseFlow
            .onSubscription {
                // Now that we are subscribed, we can safely write our request
                RequestParser.writeRequest(streamToTws,
                    ReqHeadTimestampRequest(
                        reqId = requestId,
                        contract = contract,
                        includeExpired = includeExpired,
                        useRTH = useRTH,
                        whatToShow = whatToShow.twsLiteral,
                        formatDate = 1
                    ), state)
                // Set only after the write returns, so if the write throws, the flag stays false
                // and onCompletion sends no cancel for a request that never went out.
                subscribed = true
            }
            .dewrapExceptionAndThrow()
            .checkForErrorResponse(requestId, this)
            .filterIsInstance<HeadTimestampResponse>()
            .filterByRequestId(requestId)
            .onCompletion { cause ->
                if (subscribed && !endedByTws(cause, requestId)) {
                    unsubscribeQuietly {
                        RequestParser.writeRequest(streamToTws, CancelHeadTimestampRequest(requestId), state)
                    }
                }
            }


        // first() stops collection after the first matching response, which runs the onCompletion
        // block above.
        val response = subscribe.first()
        return response.strHeadTimestamp.toLocalDateTime(format = TwsLocalDateTimeFormat.WITH_DASH)
    }
}
