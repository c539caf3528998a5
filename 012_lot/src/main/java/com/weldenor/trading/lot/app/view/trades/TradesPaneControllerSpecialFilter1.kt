package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on the upstream filter states once they are initialized. */
internal class TradesPaneControllerSpecialFilter1(private val upstream: Flow<FilterState>): Flow<FilterState> {
    /**
     * Each collect starts a fresh collection of upstream, so filtering adds no shared state and no
     * buffering between collectors.
     */
    override suspend fun collect(collector: FlowCollector<FilterState>) {
            upstream.collect(TradesPaneControllerSpecialFilter1Collector(collector))
        }
}
