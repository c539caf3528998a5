/*
 * Each collect call collects upstream anew through a fresh StockPresenceCollector, turning every
 * state into a stock-present Boolean.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StockPresenceFlow(
    private val upstream: Flow<SmartEntryStocksState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StockPresenceCollector(collector))
    }
}
