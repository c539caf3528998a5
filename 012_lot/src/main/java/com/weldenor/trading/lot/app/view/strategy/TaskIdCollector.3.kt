/*
 * Tracks the scheduled task id: a set id hands strategy state and alert updates over to that task,
 * a null id refreshes the journal instead.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SpxIronCondorTask
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Follows the scheduled task id and re-subscribes to the task's state and alerts. */
private class TaskIdCollector(
    private val controller: SpxIronCondorController,
    private val scope: CoroutineScope,
) : FlowCollector<TaskId?> {
    override suspend fun emit(value: TaskId?) {
        val id = value
        // Cancel the collector of the previous task
        controller.taskStrategyCollectorJob?.cancel()
        // Recorded before subscribing, so ChecklistStateCollector and HealthyCollector stop acting
        // once an id is set.
        controller.state.update { it.copy(scheduledTaskId = id) }
        // Ids not resolving to an SpxIronCondorTask stay recorded but start no collection.
        if (id != null) {
            (TaskManager.getTask(id) as? SpxIronCondorTask)?.let { task ->
                controller.taskStrategyCollectorJob = scope.launch {
                    // Both children sit under one job, so cancelling taskStrategyCollectorJob on
                    // the next id stops both.
                    launch {
                        task.strategyState
                            .collect { controller.state.update { s -> s.copy(strategyState = it) } }
                    }
                    launch {
                        // Forward task alerts to the controller's alerts
                        task.alerts.collect { controller.alerts.tryEmit(it) }
                    }
                }
            }
        } else controller.refreshJournal()
    }
}
