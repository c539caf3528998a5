/*
 * A cold Flow that emits only the orders list of each upstream TitanState. Each value is projected
 * by EquityGrowthSystemViewSpecialInlinedMap3Collector inside collect.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projiziert den [TitanState] auf seine Orders. */
internal class EquityGrowthSystemViewSpecialInlinedMap3(private val upstream: Flow<TitanState>) : Flow<List<TitanOrderItem>> {
    /**
     * Each call starts a fresh upstream collection, and nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<List<TitanOrderItem>>) {
        upstream.collect(EquityGrowthSystemViewSpecialInlinedMap3Collector<TitanState>(collector))
    }
}
