package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the market flow to whether the market is missing or unhealthy.
 */
class OpeningStockViewSpecialMap(private val source: Flow<Market?>) : Flow<Boolean> {
    /**
     * Emits once per upstream value, with no dedup, so repeated markets give repeated booleans; a
     * null market counts as unhealthy.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect {
        collector.emit(it == null || !it.healthy)
    }
}
