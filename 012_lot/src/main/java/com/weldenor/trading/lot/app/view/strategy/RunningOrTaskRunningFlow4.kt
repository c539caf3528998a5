/*
 * Wraps a source flow so each collection re-collects it, turning every state into its
 * running-or-taskRunning Boolean.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunningOrTaskRunningFlow4(private val sourceFlow: Flow<IncomeTradeState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = sourceFlow.collect(RunningOrTaskRunningCollector4(collector));
}
