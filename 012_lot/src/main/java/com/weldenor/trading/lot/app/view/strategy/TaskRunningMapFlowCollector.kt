/*
 * Emits the inverse of each VannaViewState's taskRunning, so downstream receives true while no
 * task runs and false while one does.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskRunningMapFlowCollector<T>(
    private val downstream: FlowCollector<Boolean>
): FlowCollector<T> {

    override suspend fun emit(value: T) {
        (value as VannaViewState).let {
            downstream.emit(!it.taskRunning)
        }
    }

}
