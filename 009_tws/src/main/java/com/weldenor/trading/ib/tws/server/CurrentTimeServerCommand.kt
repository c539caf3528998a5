/*
 * Answers a current-time request with one response that carries the server's clock reading. The
 * request and the communication state are not read.
 */
package com.weldenor.trading.ib.tws.server

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqCurrentTimeRequest
import com.weldenor.trading.ib.tws.api.response.CurrentTimeResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CurrentTimeServerCommand : TypedTwsServerCommand<ReqCurrentTimeRequest>(ReqCurrentTimeRequest::class) {
    override fun handle(
        request: ReqCurrentTimeRequest,
        state: TwsCommunicationState
    ): Flow<TwsResponse> = flow {
        emit(
            CurrentTimeResponse(
                timestamp = Clock.System.now(),
            )
        )
    }
}
