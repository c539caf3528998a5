/*
 * Emits the kpi execution count of each source TradePaneState as display text.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TradePaneExecutionCountFlow(
    private val source: Flow<TradePaneState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each upstream state yields one string, so a count of 3 emits "3".
        source.collect { paneState ->
            collector.emit(paneState.kpi.executionCount.toString())
        }
    }
}
