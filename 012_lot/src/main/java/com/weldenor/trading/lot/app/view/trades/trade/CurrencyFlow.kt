/*
 * Maps a pane-state flow to currency strings; each collect re-collects the source and passes on
 * every currency, repeats included.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import kotlinx.coroutines.flow.Flow

class CurrencyFlow(
    private val source: Flow<TradePaneState>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        source.collect(CurrencyCollector(collector))
    }
}
