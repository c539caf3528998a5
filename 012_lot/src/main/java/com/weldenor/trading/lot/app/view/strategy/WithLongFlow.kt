/*
 * Maps each MMSViewState from upstream to its withLong flag, keeping upstream order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WithLongFlow(private val upstream: Flow<MMSViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh upstream collection, so every collector sees all upstream
        // states itself.
        upstream.collect(WithLongFlowCollector(collector))
    }
}
