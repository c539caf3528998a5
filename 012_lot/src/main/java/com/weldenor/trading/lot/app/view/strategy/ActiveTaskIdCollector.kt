package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.FourDTETask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the raw task list into a single active [TaskId] (or `null`) and forwards it.
 */
internal class ActiveTaskIdCollector(
    private val downstream: FlowCollector<TaskId?>,
) : FlowCollector<List<TaskSnapshot>> {

    override suspend fun emit(value: List<TaskSnapshot>) {
        // Only the first matching non-terminal task counts, so an empty list or one with only
        // finished tasks yields null.
        val id =
            value
                .firstOrNull { it.type == FourDTETask::class.qualifiedName && !it.state.isTerminal }
                ?.id

        // Null is forwarded too, so the view learns when the task ends.
        downstream.emit(id)
    }
}
