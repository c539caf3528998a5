/*
 * Forwards the taskRunning flag of each IncomeTradeState downstream, suspending until the
 * downstream emit returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskRunningCollector10(private val downstream: FlowCollector<Boolean>) : FlowCollector<IncomeTradeState> {
    override suspend fun emit(value: IncomeTradeState) = downstream.emit(value.taskRunning);
}
