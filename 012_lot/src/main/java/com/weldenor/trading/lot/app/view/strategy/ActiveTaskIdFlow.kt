package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the current active [TaskId] for the four DTE task (or `null` when idle).
 */
internal class ActiveTaskIdFlow(
    private val upstream: Flow<List<TaskSnapshot>>,
) : Flow<TaskId?> {

    override suspend fun collect(collector: FlowCollector<TaskId?>) {
        // Each collection wraps the caller in a fresh collector, so the mapping runs per
        // subscriber with no state shared between them.
        upstream.collect(ActiveTaskIdCollector(collector))
    }
}
