/*
 * Collector adapter that passes only the error field of each incoming state on to the downstream
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorStateFlowCollector(
    private val downstream: FlowCollector<Boolean>
): FlowCollector<FourDTEState> {
    /**
     * Suspends for as long as downstream.emit does.
     */
    override suspend fun emit(value: FourDTEState) =
        downstream.emit(value.error)
}
