/*
 * Forwards only the selected strategies from each pane state's filter downstream;
 * SelectedStrategiesFlow wraps its source with it.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.StrategyDB
import kotlinx.coroutines.flow.FlowCollector

class SelectedStrategiesCollector(private val downstream: FlowCollector<List<StrategyDB>>) :
    FlowCollector<TradesPaneState> {
    override suspend fun emit(value: TradesPaneState) {
        downstream.emit(value.filter.selectedStrategies)
    }
}
