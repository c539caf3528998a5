/*
 * Turns a MagicMahomesState flow into its taskRunning flags by collecting the source through
 * TaskRunningCollector, and repeated flags are not filtered out.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskRunningFlow(private val source: Flow<MagicMahomesState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TaskRunningCollector(collector))
    }
}
