/*
 * Maps each emitted snapshot list to the id of its first non-terminal MagicMahomes strategy task,
 * or null, using TaskIdCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TaskIdFlow(
    private val source: Flow<List<TaskSnapshot>>
) : Flow<TaskId?> {
    override suspend fun collect(collector: FlowCollector<TaskId?>) {
        // Each collect call starts its own collection of source, wrapped in a new TaskIdCollector.
        source.collect(TaskIdCollector(collector))
    }
}
