/*
 * Maps each MMSViewState from the wrapped flow to its maxDeviationShortPut value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MMSViewMaxDeviationShortPutFlow(
    private val flow: Flow<MMSViewState>,
) : Flow<Double?> {

    /**
     * Nulls and repeated values pass through unfiltered, one emission per upstream state.
     */
    override suspend fun collect(collector: FlowCollector<Double?>) =
        flow.collect { collector.emit(it.maxDeviationShortPut) }
}
