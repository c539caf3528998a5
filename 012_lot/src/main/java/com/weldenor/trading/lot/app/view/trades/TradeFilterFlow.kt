/*
 * Exposes the trade filter text of each pane state as a string flow.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TradeFilterFlow(val source: Flow<TradesPaneState>): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collection wraps the downstream collector and re-collects the source.
        source.collect(collector = TradeFilterCollector(collector))
    }
}
