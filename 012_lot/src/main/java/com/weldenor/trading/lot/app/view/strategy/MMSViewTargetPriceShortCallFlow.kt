/*
 * Exposes the targetPriceShortCall of each incoming MMSViewState as its own flow, one emission per
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MMSViewTargetPriceShortCallFlow(private val source: Flow<MMSViewState>) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        // Exceptions from the source or the downstream collector pass out of collect, since
        // nothing here catches them.
        source.collect {
            collector.emit(it.targetPriceShortCall)
        }
    }
}
