/*
 * Forwards each incoming state's message to a StrategyMessage collector, one emission per value.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

import kotlinx.coroutines.flow.FlowCollector

class IncomeTradeMessageCollector<T>(
    private val downstream: FlowCollector<StrategyMessage>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Values of other types fail this cast.
        downstream.emit((value as IncomeTradeState).message)
    }
}
