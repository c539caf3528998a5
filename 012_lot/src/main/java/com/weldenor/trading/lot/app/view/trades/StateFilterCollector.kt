/*
 * Adapts a string collector to accept pane states and forward each state's filter state string.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class StateFilterCollector(private val collector: FlowCollector<String>) :
    FlowCollector<TradesPaneState> {
    override suspend fun emit(value: TradesPaneState) = collector.emit(value.filter.stateFilter)
}
