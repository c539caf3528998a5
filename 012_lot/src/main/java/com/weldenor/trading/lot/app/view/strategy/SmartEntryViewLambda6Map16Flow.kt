package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [SmartEntryViewState] to whether a short call can NOT be placed.
 */
internal class SmartEntryViewLambda6Map16Flow(
    private val upstream: Flow<SmartEntryViewState>,
) : Flow<Boolean> {
    /**
     * Cold flow: each collect subscribes upstream anew and emits exactly one Boolean per upstream
     * state, in order.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SmartEntryViewLambda6Map16FlowCollector(collector))
    }
}
