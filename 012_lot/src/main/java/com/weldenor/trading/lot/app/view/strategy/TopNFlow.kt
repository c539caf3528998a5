/*
 * Projects each source OpeningStockViewState to its topN as a Flow<Int>, collecting source once
 * per collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TopNFlow(private val source: Flow<OpeningStockViewState>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(TopNCollector(collector))
    }
}
