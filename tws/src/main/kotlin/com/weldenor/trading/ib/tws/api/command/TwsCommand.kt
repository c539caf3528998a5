package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.SharedFlow

/**
 * One exchange with TWS: writes its request(s) to [execute]'s stream and reads its answer from the shared
 * flow of parsed responses (a failure in the flow ends the connection).
 */
interface TwsCommand<out RESULT> {

    /**
     * responseFlow is shared, so each command sees every response and must pick out its own, for
     * example by request id.
     */
    suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): RESULT
}
