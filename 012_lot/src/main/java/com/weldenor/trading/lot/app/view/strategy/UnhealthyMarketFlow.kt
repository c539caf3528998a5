/*
 * Turns a stream of optional markets into a stream of unhealthy flags.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnhealthyMarketFlow(private val source: Flow<Market?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A null market counts as unhealthy, so it emits true.
        source.collect { market -> collector.emit(market == null || !market.healthy) }
    }
}
