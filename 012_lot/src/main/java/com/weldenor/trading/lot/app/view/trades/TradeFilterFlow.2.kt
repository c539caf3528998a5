/*
 * Cold flow of trade filter strings; each collect subscribes to the source anew and emits every
 * state's filter, even if it has not changed.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TradeFilterFlow(
    private val source: Flow<TradesPaneState>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(TradeFilterCollector(collector))
    }
}
