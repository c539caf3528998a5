/*
 * Derives a flow of state-filter strings from pane states, and each collect call re-collects the
 * source through StateFilterCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StateFilterFlow(private val source: Flow<TradesPaneState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect(StateFilterCollector(collector))
}
