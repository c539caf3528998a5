/*
 * Adapts any suspending lambda into a TwsCommand, so a caller can write to the TWS stream and read
 * the shared response flow without writing a dedicated command class.
 */
package com.weldenor.trading.ib.tws.api.command.highlevel

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

import kotlinx.coroutines.flow.SharedFlow

data class CustomCommand<T>(
    val block: suspend (
        outputStream: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        twsCommunicationState: TwsCommunicationState,
    ) -> T,
) : TwsCommand<T> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): T {
        // The arguments go to the lambda by position, in its declared order, and its result comes
        // back unchanged.
        return block(streamToTws, responseFlow, state)
    }
}
