/*
 * Asks TWS for its current time and suspends until the reply arrives, returning the reply's
 * timestamp. The command subscribes to the shared response stream and sends the request from the
 * subscription hook. Failed results are turned into thrown exceptions, and replies of other types
 * are filtered out.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqCurrentTimeInMillisRequest
import com.weldenor.trading.ib.tws.api.response.CurrentTimeInMillisResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlin.time.Instant

/**
 * A stateless singleton, so every call shares the one instance and no request data is kept between
 * calls.
 */
data object CurrentTimeInMillisCommand : TwsCommand<Instant> {

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Instant {
        // The request is written only once subscribed, so the response cannot be missed.
        val flow: Flow<CurrentTimeInMillisResponse> =
            responseFlow.onSubscription {
                // An exception from this write comes out of the flow collection, so first() fails
                // instead of waiting.
                RequestParser.writeRequest(
                    stream = streamToTws,
                    request = ReqCurrentTimeInMillisRequest(),
                    state = state
                )
            }.dewrapExceptionAndThrow().filterIsInstance()

        // first() cancels the subscription after the first time reply, so later replies are not
        // read by this call.
        return flow.first().timestamp
    }
}
