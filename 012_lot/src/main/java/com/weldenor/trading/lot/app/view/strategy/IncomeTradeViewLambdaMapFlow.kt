/*
 * Wraps a StrategyMessage flow so that every upstream message is routed through an
 * IncomeTradeViewLambdaMapCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IncomeTradeViewLambdaMapFlow(
    private val flow: Flow<StrategyMessage>,
) : Flow<StrategyMessage> {
    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        // A fresh wrapper is built on each collect call, so separate collections share no
        // collector state.
        flow.collect(IncomeTradeViewLambdaMapCollector(collector))
    }
}
