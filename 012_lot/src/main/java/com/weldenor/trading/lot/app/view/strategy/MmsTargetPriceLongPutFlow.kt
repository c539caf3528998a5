/*
 * Maps each MMSViewState to its targetPriceLongPut and subscribes to the source only when this
 * flow is collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MmsTargetPriceLongPutFlow(
    private val source: Flow<MMSViewState>,
) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        source.collect { mmsViewState ->
            collector.emit(mmsViewState.targetPriceLongPut)
        }
    }
}
