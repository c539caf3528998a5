/*
 * Maps each IncomeTradeState to its taskRunning flag and emits it downstream, one Boolean per
 * state received.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskRunningMapCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<IncomeTradeState> {
    override suspend fun emit(value: IncomeTradeState) {
        downstream.emit(value.taskRunning)
    }
}
