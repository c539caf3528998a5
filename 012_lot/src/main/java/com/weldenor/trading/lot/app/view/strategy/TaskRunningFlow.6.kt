/*
 * Maps each upstream SpxIronCondorState to its taskRunning flag, emitting one Boolean per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskRunningFlow(
    private val source: Flow<SpxIronCondorState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Exceptions from the source are not caught here, so they reach the collector unchanged.
        source.collect { state ->
            collector.emit(state.taskRunning)
        }
    }
}
