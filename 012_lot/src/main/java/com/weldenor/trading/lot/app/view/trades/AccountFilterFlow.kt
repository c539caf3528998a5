/*
 * Maps a TradesPaneState flow to its account filter strings, one per state, with repeats passed on
 * unchanged.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountFilterFlow(
    private val source: Flow<TradesPaneState>,
) : Flow<String> {
    /**
     * Each call collects source anew; nothing is shared or cached between collectors.
     */
    override suspend fun collect(
        collector: FlowCollector<String>,
    ) = source.collect(
        AccountFilterCollector(
            collector = collector,
        ),
    )
}
