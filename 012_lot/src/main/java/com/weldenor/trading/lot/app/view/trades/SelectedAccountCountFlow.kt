/*
 * Derives one selection-count label per source state by routing source through
 * SelectedAccountCountCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedAccountCountFlow(
    private val source: Flow<TradesPaneState>,
) : Flow<String> {
    /**
     * Suspends for the whole collection of source; cancelling the caller stops it.
     */
    override suspend fun collect(
        collector: FlowCollector<String>,
    ) = source.collect(
        SelectedAccountCountCollector(
            collector = collector,
        ),
    )
}
