/*
 * Hands callers the shared TWS response flow as it is, sending nothing to TWS and leaving the
 * communication state untouched.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

data object ListenRawEvents : TwsCommand<Flow<Result<TwsResponse>>> {

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Flow<Result<TwsResponse>> {
        // Returned without dewrapping or filtering, so failed Result values and every response
        // type reach the collector.
        return responseFlow
    }
}
