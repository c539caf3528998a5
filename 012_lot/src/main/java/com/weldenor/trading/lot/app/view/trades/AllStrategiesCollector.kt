/*
 * Forwards the full strategy list from each pane state's filter downstream and drops the rest of
 * the state; StrategyListFlow collects through it.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.StrategyDB
import kotlinx.coroutines.flow.FlowCollector

class AllStrategiesCollector(private val downstream: FlowCollector<List<StrategyDB>>) :
    FlowCollector<TradesPaneState> {
    override suspend fun emit(value: TradesPaneState) {
        downstream.emit(value.filter.allStrategies)
    }
}
