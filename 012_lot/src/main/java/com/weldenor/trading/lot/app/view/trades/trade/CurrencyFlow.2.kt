/*
 * Maps each upstream TradePaneState to its kpi.currency; each collect call collects upstream anew
 * through a CurrencyCollector.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrencyFlow(private val upstream: Flow<TradePaneState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            CurrencyCollector(collector)
        )
    }
}
