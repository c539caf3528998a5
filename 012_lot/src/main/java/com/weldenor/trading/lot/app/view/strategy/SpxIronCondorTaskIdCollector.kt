/*
 * Turns each emitted list of task snapshots into the id of the first iron condor task not in a
 * terminal state and forwards that id downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SpxIronCondorTask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SpxIronCondorTaskIdCollector(
    private val downstream: FlowCollector<TaskId?>,
) : FlowCollector<List<TaskSnapshot>> {
    override suspend fun emit(value: List<TaskSnapshot>) {
        // Id of the first iron condor task that has not finished yet
        val snapshot =
            value.firstOrNull {
                // Types are compared against the fully qualified class name, so snapshots recorded
                // under any other type string are skipped.
                it.type == SpxIronCondorTask::class.qualifiedName &&
                    !it.state.isTerminal()
            }
        val id = snapshot?.id
        // Null is forwarded as well, so downstream learns when no unfinished iron condor task
        // remains.
        downstream.emit(id)
    }
}
