/*
 * Exposes the targetMarketValue of each source state as a Flow<Int>; every collect call runs one
 * collection of source through a TargetMarketValueCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TargetMarketValueFlow(
    private val source: Flow<OpeningStockViewState>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(TargetMarketValueCollector(collector))
    }
}
