package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that collects [OpeningStockViewState] and emits whether a task is running.
 * <p>
 * This class is used to extract the [OpeningStockViewState.taskRunning] property from the upstream
 * [OpeningStockViewState] and emit it as a Boolean value to the downstream collector.
 *
 * @property downstream The downstream [FlowCollector] that will receive the Boolean values.
 */
class TaskRunningCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<OpeningStockViewState> {
    /**
     * Emits the [OpeningStockViewState.taskRunning] property to the downstream collector.
     *
     * @param value The [OpeningStockViewState] to extract the `taskRunning` property from.
     */
    override suspend fun emit(value: OpeningStockViewState) {
        // Passes the flag straight through, so consecutive identical states produce duplicate
        // emissions. A suspension or exception from downstream propagates back into the upstream
        // collect call.
        downstream.emit(value.taskRunning)
    }
}
