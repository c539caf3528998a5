/*
 * Maps each MMSViewState from upstream to its nullable tpShortCall value, keeping upstream order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TpShortCallFlow(private val upstream: Flow<MMSViewState>) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        // Each collect starts a fresh upstream collection; a null tpShortCall is emitted as null.
        upstream.collect(TpShortCallFlowCollector(collector))
    }
}
