/*
 * Emits the kpi open position count of each source TradePaneState as text.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TradePaneOpenPositionCountFlow(
    private val source: Flow<TradePaneState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts a new collection of the source.
        source.collect { paneState ->
            collector.emit(paneState.kpi.openPositionCount.toString())
        }
    }
}
