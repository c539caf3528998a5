package com.weldenor.trading.lot.app.view.trades.trade

/**
 * Projects the KPI currency from pane state.
 */
class CurrencyCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<TradePaneState> {
    override suspend fun emit(value: TradePaneState) {
        // Emits the currency for every pane state, so repeated identical values reach downstream.
        downstream.emit(value.kpi.currency)
    }
}
