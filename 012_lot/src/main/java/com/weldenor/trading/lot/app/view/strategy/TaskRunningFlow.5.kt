package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Represents a Flow that emits Boolean values indicating whether a task is running,
 * based on the [OpeningStockViewState] of the UI.
 *
 * @property upstream The original [Flow] of [OpeningStockViewState] to collect from.
 */
class TaskRunningFlow(
    private val upstream: Flow<OpeningStockViewState>
) : Flow<Boolean> {
    /**
     * A fresh TaskRunningCollector wraps each downstream collector, so concurrent collections stay
     * independent.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TaskRunningCollector(collector))
    }
}
