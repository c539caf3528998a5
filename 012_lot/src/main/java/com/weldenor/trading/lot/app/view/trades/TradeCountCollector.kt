/*
 * Forwards the KPI trade count of each pane state to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class TradeCountCollector<T>(
    private val downstream: FlowCollector<Int?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null or non-TradesPaneState value fails this cast.
        val s = value as TradesPaneState
        downstream.emit(s.kpi.tradeCount)
    }
}
