/*
 * Forwards the inverse of each view state's taskRunning flag, so downstream receives true while
 * idle.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class NotTaskRunningCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<OpeningStockViewState> {
    override suspend fun emit(value: OpeningStockViewState) {
        downstream.emit(!value.taskRunning)
    }
}
