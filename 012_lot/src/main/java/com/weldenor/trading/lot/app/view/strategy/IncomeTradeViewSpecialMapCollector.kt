package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.FlowCollector

/**
 * Value is cast to Market? at runtime, so any other type throws ClassCastException; null maps to
 * true.
 */
class IncomeTradeViewSpecialMapCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Emits true when the market is missing or not healthy
        val market = value as Market?
        collector.emit(market == null || !market.healthy)
    }
}
