/*
 * Copies each checklist state emission into the controller's state unless a task is scheduled.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Applies checklist state updates **only while no task is scheduled**. */
private class ChecklistStateCollector(
    private val controller: SpxIronCondorController,
) : FlowCollector<ChecklistStrategyState> {
    override suspend fun emit(value: ChecklistStrategyState) {
        // Skipped values are dropped, not buffered; TaskIdCollector writes strategyState while a
        // task exists.
        if (controller.state.value.scheduledTaskId == null)
            controller.state.update { it.copy(strategyState = value) }
    }
}
