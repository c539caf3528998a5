/*
 * Reduces each task snapshot list to the id of the first non-terminal ZeroDTEOpeningPut21Task, or
 * null if there is none, and forwards that id downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut21Task
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ZeroDTEOpeningPut21TaskMapCollector(
    private val downstream: FlowCollector<TaskId?>,
) : FlowCollector<List<TaskSnapshot>> {
    override suspend fun emit(value: List<TaskSnapshot>) {
        // Tasks are matched by fully qualified class name; with several live matches, list order
        // decides which one wins.
        val id = value.firstOrNull { it.type == ZeroDTEOpeningPut21Task::class.qualifiedName && !it.state.isTerminal() }?.id
        downstream.emit(id)
    }
}
