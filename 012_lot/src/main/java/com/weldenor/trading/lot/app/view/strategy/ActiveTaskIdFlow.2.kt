package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] adapter that maps the task manager's snapshot list down to the id of
 * the currently live opening stock task.
 *
 * A non-null emission means a live opening stock task exists; null means none
 * is running.
 */
public class ActiveTaskIdFlow(
    private val source: Flow<List<TaskSnapshot>>,
) : Flow<TaskId?> {
    /**
     * Each collect starts a fresh upstream collection; emissions pass through one snapshot list at
     * a time, unbuffered.
     */
    override suspend fun collect(collector: FlowCollector<TaskId?>) {
        source.collect(SnapshotToIdCollector(collector))
    }
}
