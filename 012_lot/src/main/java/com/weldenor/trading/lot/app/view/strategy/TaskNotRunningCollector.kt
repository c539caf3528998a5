/*
 * Forwards the negation of each state's taskRunning flag downstream, one Boolean per upstream
 * state, in order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskNotRunningCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<FourtyFiveDTEState> {
    override suspend fun emit(value: FourtyFiveDTEState) {
        downstream.emit(!value.taskRunning)
    }
}
