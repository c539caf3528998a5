/*
 * Emits each IncomeTradeState's taskRunning flag to the wrapped downstream collector, ignoring all
 * other fields.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskRunningCollector11(private val downstream: FlowCollector<Boolean>) : FlowCollector<IncomeTradeState> {
    override suspend fun emit(value: IncomeTradeState) = downstream.emit(value.taskRunning);
}
