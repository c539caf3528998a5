/*
 * Pulls the trade filter text out of each pane state and emits it downstream, one string per
 * state.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

internal class TradeFilterCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<TradesPaneState> {

    override suspend fun emit(value: TradesPaneState) {
        downstream.emit(value.trades.tradeFilter)
    }
}
