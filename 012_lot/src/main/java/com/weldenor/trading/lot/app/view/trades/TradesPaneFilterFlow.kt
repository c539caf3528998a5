package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the values of [source] to [FilterState] by collecting it through a
 * [FilterCollector] that wraps the downstream collector.
 *
 * @param source the upstream flow.
 */
class TradesPaneFilterFlow(private val source: Flow<*>) : Flow<FilterState> {
    override suspend fun collect(collector: FlowCollector<FilterState>) {
        // Each collection of this flow starts a new collection of source, with a fresh
        // FilterCollector around the downstream collector.
        source.collect(FilterCollector(collector))
    }
}
