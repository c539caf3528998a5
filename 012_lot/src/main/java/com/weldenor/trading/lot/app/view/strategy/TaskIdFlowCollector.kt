package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPutIWMTask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class TaskIdFlowCollector(private val collector: FlowCollector<TaskId?>) : FlowCollector<List<TaskSnapshot>> {
    // Emits the id of the first non-terminal opening put task, or null if there is none.
    override suspend fun emit(value: List<TaskSnapshot>) {
        // Matching is by the qualified class name string, and list order decides which task wins
        // when several qualify.
        val id = value.firstOrNull { it.type == ZeroDTEOpeningPutIWMTask::class.qualifiedName && !it.state.isTerminal() }?.id
        // Null is emitted too, so downstream state clears once every matching task is terminal.
        collector.emit(id)
    }
}
