/*
 * Turns a flow of pane states into strategy summary strings such as "3/8", one per upstream state,
 * by wrapping the collector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TradesFilterSummaryFlow(
    private val upstream: Flow<TradesPaneState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TradesFilterSummaryCollector(collector))
    }
}
