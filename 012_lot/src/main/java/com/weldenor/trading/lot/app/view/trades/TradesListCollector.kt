/*
 * Passes only the trade item list of each pane state, unchanged, to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class TradesListCollector<T>(
    private val downstream: FlowCollector<List<TradeItemState>>
): FlowCollector<TradesPaneState> {
    override suspend fun emit(value: TradesPaneState) {
        downstream.emit(value.trades.trades)
    }
}
