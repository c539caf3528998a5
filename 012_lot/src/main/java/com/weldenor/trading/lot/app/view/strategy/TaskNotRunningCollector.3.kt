/*
 * Forwards the negation of each emitted state's taskRunning flag, so true means no task runs.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskNotRunningCollector<in T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(!(value as MagicMahomesState).taskRunning)
    }
}
