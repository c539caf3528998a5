/*
 * Turns the shared response flow into a flow of commission reports, passed through
 * dewrapExceptionAndThrow and narrowed to CommissionReportMessageResponse.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.CommissionReportMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance

data object ListenForCommissionReportCommand : TwsCommand<Flow<CommissionReportMessageResponse>> {
    /**
     * Nothing is written to streamToTws and state is not used. Collecting a SharedFlow yields only
     * emissions made after collection starts, plus any replay cache, so reports reach the caller
     * only while it is collecting.
     */
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ) =
        responseFlow
            .dewrapExceptionAndThrow()
            .filterIsInstance<CommissionReportMessageResponse>()
}
