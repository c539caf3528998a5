/*
 * Forwards the taskRunning flag of each FourtyFiveDTEState downstream, serving as the collector
 * TaskRunningFlow attaches upstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskRunningCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<FourtyFiveDTEState> {

    override suspend fun emit(value: FourtyFiveDTEState) {
        downstream.emit(value.taskRunning)
    }
}
