/*
 * Gives callers a flow of execution details drawn from the shared TWS response stream; execute
 * writes nothing to TWS and never reads or changes the communication state.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.ExecutionDetailsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance

data object ListenForExecutionsCommand : TwsCommand<Flow<ExecutionDetailsResponse>> {

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Flow<ExecutionDetailsResponse> {
        // The chain is lazy: filterIsInstance drops every other response type, and nothing is
        // received until the returned flow is collected.
        return responseFlow
            .dewrapExceptionAndThrow()
            .filterIsInstance<ExecutionDetailsResponse>()
    }
}
