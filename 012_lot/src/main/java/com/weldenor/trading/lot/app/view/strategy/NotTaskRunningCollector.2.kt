/*
 * Forwards the negation of each state's taskRunning flag, so downstream receives true while no
 * task runs.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class NotTaskRunningCollector(
    private val downstream: FlowCollector<Boolean>
): FlowCollector<SpxIronCondorState> {
    override suspend fun emit(value: SpxIronCondorState) {
        downstream.emit(!value.taskRunning)
    }
}
