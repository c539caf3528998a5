package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps every value of the source flow to a Boolean through SpecialMapCollector.
class SpecialMapFlow(
    private val source: Flow<Any?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Wraps the downstream collector per collection, so each collect call maps independently
        // and emits in source order.
        source.collect(SpecialMapCollector(collector))
    }
}
