/*
 * Follows the active opening stock task id: each emission cancels the previous watcher job,
 * records the id in controller state, then starts collectors for that task's state and result.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.OpeningStockTask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class TaskIdCollector(
    private val controller: OpeningStockController,
    private val scope: CoroutineScope,
) : FlowCollector<TaskId?> {
    override suspend fun emit(value: TaskId?) {
        val id = value
        // Stops the previously watched task's collectors before switching to the new id.
        controller.taskStrategyCollectorJob?.cancel()
        controller.state.update { it.copy(taskId = id) }
        if (id == null) return

        val task = TaskManager.getTask(id) as? OpeningStockTask ?: return
        // Both children share one parent job, so a single cancel stops them.
        controller.taskStrategyCollectorJob = scope.launch {
            launch { task.state.collectTaskState(controller) }
            launch { task.result.collectTaskResult(task, controller) }
        }
    }
}
