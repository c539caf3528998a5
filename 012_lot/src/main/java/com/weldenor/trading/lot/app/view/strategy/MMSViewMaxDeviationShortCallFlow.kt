/*
 * Maps each MMSViewState from the source to its maxDeviationShortCall, emitting nulls and repeated
 * values unchanged.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MMSViewMaxDeviationShortCallFlow(private val source: Flow<MMSViewState>) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        // Every collection starts a new collection of the source, and nothing is cached or shared.
        source.collect {
            collector.emit(it.maxDeviationShortCall)
        }
    }
}
