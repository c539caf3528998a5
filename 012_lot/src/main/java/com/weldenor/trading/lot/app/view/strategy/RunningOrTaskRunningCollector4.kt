/*
 * Maps each IncomeTradeState to true when running or taskRunning is set, and emits it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class RunningOrTaskRunningCollector4(private val downstream: FlowCollector<Boolean>) : FlowCollector<IncomeTradeState> {
    override suspend fun emit(value: IncomeTradeState) = downstream.emit(value.running || value.taskRunning);
}
