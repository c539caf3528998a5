/*
 * Collector adapter that passes only the success field of each incoming state on to the downstream
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class SuccessStateFlowCollector(
    private val downstream: FlowCollector<Boolean>
): FlowCollector<FourDTEState> {
    /**
     * Suspends for as long as downstream.emit does.
     */
    override suspend fun emit(value: FourDTEState) =
        downstream.emit(value.success)
}
