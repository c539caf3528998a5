/*
 * Exposes only the trade list of a pane state flow, emitting one list per upstream state through
 * TradesListCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TradesListFlow(
    private val upstream: Flow<TradesPaneState>
) : Flow<List<TradeItemState>> {
    override suspend fun collect(collector: FlowCollector<List<TradeItemState>>) {
        upstream.collect(TradesListCollector(collector))
    }
}
