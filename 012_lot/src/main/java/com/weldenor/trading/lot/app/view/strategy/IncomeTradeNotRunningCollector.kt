/*
 * Forwards the negated taskRunning flag of each incoming state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class IncomeTradeNotRunningCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Example: taskRunning true emits false.
        downstream.emit(!(value as IncomeTradeState).taskRunning)
    }
}
