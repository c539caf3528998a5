/*
 * Maps each MMSViewState from the wrapped flow to its tpShortPut value, including nulls.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MMSViewTpShortPutFlow(
    private val flow: Flow<MMSViewState>,
) : Flow<Double?> {

    /**
     * Exceptions and cancellation from the wrapped flow reach the collector unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Double?>) =
        flow.collect { collector.emit(it.tpShortPut) }
}
