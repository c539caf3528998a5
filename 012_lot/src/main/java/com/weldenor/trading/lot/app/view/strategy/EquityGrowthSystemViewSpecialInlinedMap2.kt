/*
 * A cold Flow that emits only the positions list of each TitanState from upstream. The work
 * happens inside collect, which passes each value through
 * EquityGrowthSystemViewSpecialInlinedMap2Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.MusterdepotEntry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projiziert den [TitanState] auf seine Positionen. */
internal class EquityGrowthSystemViewSpecialInlinedMap2(private val upstream: Flow<TitanState>) : Flow<List<MusterdepotEntry>> {
    /**
     * Each call subscribes to upstream again, and nothing is cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<List<MusterdepotEntry>>) {
        upstream.collect(EquityGrowthSystemViewSpecialInlinedMap2Collector<TitanState>(collector))
    }
}
