/*
 * Emits downstream the negation of each view state's taskRunning flag, so true means no task.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskNotRunningCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<MMSViewState> {

    override suspend fun emit(value: MMSViewState) {
        downstream.emit(!value.taskRunning)
    }
}
