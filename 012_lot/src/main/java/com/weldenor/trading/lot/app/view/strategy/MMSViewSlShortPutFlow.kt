/*
 * Emits the slShortPut of every MMSViewState the source produces, in source order, nulls included.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MMSViewSlShortPutFlow(private val source: Flow<MMSViewState>) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        // Emitting inside the source's collector means a slow downstream collector also holds back
        // the source.
        source.collect {
            collector.emit(it.slShortPut)
        }
    }
}
