/*
 * Maps each MMSViewState from the wrapped flow to its targetPriceShortPut value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MMSViewTargetPriceShortPutFlow(
    private val flow: Flow<MMSViewState>,
) : Flow<Double?> {

    /**
     * Each collect call starts a fresh collection of the wrapped flow, and nothing is cached
     * between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Double?>) =
        flow.collect { collector.emit(it.targetPriceShortPut) }
}
