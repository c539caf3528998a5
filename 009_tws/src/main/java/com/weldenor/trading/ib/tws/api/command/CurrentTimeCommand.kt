/*
 * Gets the TWS server's current time. It returns the value cached in the shared communication
 * state if that value was fetched under a second ago. Otherwise it sends a request and waits for
 * the first time response on the shared response flow.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqCurrentTimeRequest
import com.weldenor.trading.ib.tws.api.response.CurrentTimeResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

data object CurrentTimeCommand : TwsCommand<Instant> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Instant {
        // Reuse the cached TWS time if it was fetched less than a second ago
        val lastTime = state.lastCurrentTimeResponse
        if (lastTime != null && lastTime > Clock.System.now() - 1.seconds) {
            return state.lastCurrentTwsTime!!
        }
        return responseFlow
            .onSubscription {
                // The request is written only after the collector subscribes, so a fast reply on
                // the SharedFlow cannot be missed.
                RequestParser.writeRequest(streamToTws, ReqCurrentTimeRequest(), state)
            }
            .dewrapExceptionAndThrow()
            .filterIsInstance<CurrentTimeResponse>()
            .first().let {
                state.lastCurrentTimeResponse = Clock.System.now()
                state.lastCurrentTwsTime = it.timestamp
                it.timestamp
            }
    }
}
