/*
 * Cold flow of open-position lists, derived from a pane-state flow on each collect.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import kotlinx.coroutines.flow.Flow

class OpenPositionsFlow(
    private val source: Flow<TradePaneState>,
) : Flow<List<PositionRowData>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<PositionRowData>>) {
        // Suspends until the source completes.
        source.collect(OpenPositionsCollector(collector))
    }
}
