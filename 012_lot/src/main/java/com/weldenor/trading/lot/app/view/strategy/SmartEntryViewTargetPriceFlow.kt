package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each state to its short-put target price.
class SmartEntryViewTargetPriceFlow(private val source: Flow<SmartEntryViewState>) : Flow<Double> {
    /**
     * One value per state, in order; non-null, so every state carries a target price.
     */
    override suspend fun collect(collector: FlowCollector<Double>) =
        source.collect(SmartEntryViewTargetPriceCollector(collector))
}
