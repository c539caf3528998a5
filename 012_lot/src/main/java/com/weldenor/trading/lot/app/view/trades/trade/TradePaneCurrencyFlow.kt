/*
 * Maps each TradePaneState from the source to its kpi currency and emits it as a cold flow.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TradePaneCurrencyFlow(
    private val source: Flow<TradePaneState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Repeated states are emitted again, since nothing is filtered.
        source.collect { paneState ->
            collector.emit(paneState.kpi.currency)
        }
    }
}
