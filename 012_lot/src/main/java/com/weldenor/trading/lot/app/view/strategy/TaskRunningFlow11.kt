/*
 * Maps the source flow to its taskRunning values, collecting it only when this flow is collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskRunningFlow11(private val sourceFlow: Flow<IncomeTradeState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = sourceFlow.collect(TaskRunningCollector11(collector));
}
