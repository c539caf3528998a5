/*
 * Inverts each state's taskRunning flag before forwarding it, so downstream receives true only
 * while no task is running.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskNotRunningCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ZeroDTEOpeningPutIWMState> {

    override suspend fun emit(value: ZeroDTEOpeningPutIWMState) {
        downstream.emit(!value.taskRunning)
    }
}
