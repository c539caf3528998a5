/*
 * Turns a state flow into a Boolean flow; each collect subscribes upstream via
 * TaskNotRunningCollector, emitting true when idle.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskNotRunningFlow(private val upstream: Flow<MagicMahomesState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        return upstream.collect(TaskNotRunningCollector(collector))
    }
}
