/*
 * Applies the freshness filter lazily: each collect call wraps the caller's collector, so every
 * collection gets its own filter.
 */
package com.weldenor.trading.lot.business.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FreshnessFilterFlow(private val upstream: Flow<PriceSignal>) : Flow<PriceSignal> {
    override suspend fun collect(collector: FlowCollector<PriceSignal>) =
        upstream.collect(FreshnessFilterCollector(collector))
}
