/*
 * Cold Boolean flow over the state flow: every collect re-collects the source, emitting true
 * whenever no task runs.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskNotRunningFlow(private val source: Flow<FourtyFiveDTEState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TaskNotRunningCollector(collector))
    }
}
