package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut21Task
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector that updates [ZeroDTEOpeningPut21Controller.state] with the task ID and starts a task
 * observation block when a new task ID is emitted.
 */
internal class ZeroDTEOpeningPut21TaskIdCollector(
    private val controller: ZeroDTEOpeningPut21Controller,
    private val scope: CoroutineScope,
) : FlowCollector<TaskId?> {
    override suspend fun emit(value: TaskId?) {
        val state = controller.state
        // Cancel the previous observation loop first, so two task blocks never write to the same
        // state at once.
        controller.taskStrategyCollectorJob?.cancel()
        state.update { it.copy(taskId = value) }
        // A null ID clears the task ID and leaves no observation loop running.
        value?.let { id ->
            val task = TaskManager.getTask(id) as? ZeroDTEOpeningPut21Task
            // If the ID resolves to some other task type, nothing is observed and the state keeps
            // only the ID.
            task?.let { controller.taskStrategyCollectorJob = scope.launch { ZeroDTEOpeningPut21TaskBlock(it, controller)() } }
        }
    }
}
