package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.FourtyFiveDTETask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class FourtyFiveDTEMapCollector(
    private val downstream: FlowCollector<TaskId?>,
) : FlowCollector<List<TaskSnapshot>> {
    // Emits the id of the first 45 DTE task that is not yet terminal, or null if there is none.
    override suspend fun emit(value: List<TaskSnapshot>) {
        downstream.emit(
            value.firstOrNull {
                // Matches by fully qualified class name, so renaming or moving the task class
                // changes which snapshots match.
                it.type == FourtyFiveDTETask::class.qualifiedName && !it.state.isTerminal()
            }?.id,
        )
    }
}
