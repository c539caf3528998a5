/*
 * Exposes the source flow's taskRunning flags as a Boolean flow; each collect starts a fresh
 * collection.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskRunningFlow10(private val sourceFlow: Flow<IncomeTradeState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = sourceFlow.collect(TaskRunningCollector10(collector));
}
