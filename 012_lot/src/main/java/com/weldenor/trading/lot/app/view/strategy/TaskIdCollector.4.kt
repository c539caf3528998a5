/*
 * Tracks the active task id: each emitted id goes into the controller's state, and if it resolves
 * to a ZeroDTEOpeningPutIWMTask, a job collecting its strategy launches in the given scope and is
 * stored on the controller for the next emission to cancel.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPutIWMTask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TaskIdCollector(private val controller: ZeroDTEOpeningPutIWMController, private val scope: CoroutineScope) : FlowCollector<TaskId?> {
    override suspend fun emit(value: TaskId?) {
        emitId(value)
    }

    // Restarts collection of the running task's strategy whenever the active task id changes.
    private fun emitId(id: TaskId?) {
        // Cancelling first keeps at most one strategy collector alive, even for null or foreign
        // ids.
        controller.taskStrategyCollectorJob?.cancel()
        controller.state.update { current -> current.copy(id = id) }
        id?.let { TaskManager.getTask(it) as? ZeroDTEOpeningPutIWMTask }?.let { task ->
            controller.taskStrategyCollectorJob = scope.launch { collectTaskStrategy(task, controller) }
        }
    }
}
