/*
 * Adapts a String collector to receive TradePaneState values, forwarding each state's kpi.currency
 * unchanged.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import kotlinx.coroutines.flow.FlowCollector

class CurrencyCollector(private val collector: FlowCollector<String>) : FlowCollector<TradePaneState> {
    override suspend fun emit(value: TradePaneState) {
        collector.emit(value.kpi.currency)
    }
}
