package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.MagicMahomesStrategyTask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot
import kotlinx.coroutines.flow.FlowCollector

// Emits the id of the first running MagicMahomes strategy task, or null if there is none.
internal class TaskIdCollector(
    private val downstream: FlowCollector<TaskId?>
) : FlowCollector<List<TaskSnapshot>> {
    /**
     * Emits once per list, including null for an empty list, so downstream sees a task finishing
     * as a change to null.
     */
    override suspend fun emit(value: List<TaskSnapshot>) {
        // Only the first matching task counts; tasks in a terminal state are skipped.
        downstream.emit(
            value.firstOrNull { task ->
                task.type == MagicMahomesStrategyTask::class.qualifiedName && task.state.isTerminal().not()
            }?.id
        )
    }
}
