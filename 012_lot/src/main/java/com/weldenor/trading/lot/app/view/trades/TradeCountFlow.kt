package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each pane state to the trade count held on its KPI snapshot.
class TradeCountFlow(
    private val upstream: Flow<TradesPaneState>,
) : Flow<Int?> {
    /**
     * Each collect call collects upstream afresh, emitting one count per pane state.
     */
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(TradeCountCollector(collector))
    }
}
