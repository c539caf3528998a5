/*
 * Asks TWS for its current time by writing a protobuf request, then suspends until the matching
 * response arrives on the shared response flow and returns its timestamp.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqCurrentTimeInMillisProtobufRequest
import com.weldenor.trading.ib.tws.api.response.CurrentTimeInMillisResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlin.time.Instant
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

data object CurrentTimeInMillisProtobufCommand : TwsCommand<Instant> {



    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Instant {
        // Responses of other types are skipped, and first() suspends until a
        // CurrentTimeInMillisResponse arrives, then ends the collection.
        val response = responseFlow
            .onSubscription {
                // The request is written only once the subscription is active, so a fast reply
                // can't be emitted before this collector listens and be lost.
                RequestParser.writeRequest(streamToTws, ReqCurrentTimeInMillisProtobufRequest(), state)
            }.dewrapExceptionAndThrow()
            .filterIsInstance<CurrentTimeInMillisResponse>()
            .first();

        return response.timestamp
    }

}
