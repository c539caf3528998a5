/*
 * Wraps a configuration-state flow as a flow of system currency strings, passing each emission
 * through TradesPaneControllerSpecialMap1Collector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.config.PreConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the upstream configuration states to their `systemCurrency`.
 */
internal class TradesPaneControllerSpecialMap1(private val upstream: Flow<PreConfiguration.ConfigState>): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect subscribes to upstream anew; this class holds no state between collectors.
        upstream.collect(TradesPaneControllerSpecialMap1Collector(collector))
    }
}
