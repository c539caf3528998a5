package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.FlowCollector

class MarketHealthyCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Market?> {
    // Emits true when the market is missing or not healthy.
    override suspend fun emit(value: Market?) {
        // A null market counts the same as one that is not healthy; duplicates are passed on.
        collector.emit(value == null || !value.healthy)
    }
}
