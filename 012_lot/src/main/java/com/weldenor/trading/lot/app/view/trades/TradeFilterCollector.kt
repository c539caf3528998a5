/*
 * Forwards each pane state's trade filter text, never null.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class TradeFilterCollector(val collector: FlowCollector<String>):
    FlowCollector<TradesPaneState> {

    override suspend fun emit(value: TradesPaneState) {
        // A missing filter becomes an empty string, so it looks the same as an empty filter
        // downstream.
        collector.emit(value.trades.tradeFilter ?: "")
    }
}
