/*
 * Passes on only the taskRunning flag of each MagicMahomesState to a Boolean collector, one value
 * per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskRunningCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<MagicMahomesState> {
    override suspend fun emit(value: MagicMahomesState) {
        downstream.emit(value.taskRunning)
    }
}
