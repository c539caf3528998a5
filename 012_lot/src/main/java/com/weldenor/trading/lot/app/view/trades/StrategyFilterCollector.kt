/*
 * Passes each pane state's strategyFilter, which may be null, on to the wrapped collector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class StrategyFilterCollector constructor(
    private val collector: FlowCollector<String?>
) : FlowCollector<TradesPaneState> {
    override suspend fun emit(value: TradesPaneState) {
        collector.emit(value.filter.strategyFilter)
    }
}
