/*
 * Receives MMSViewState values and passes only their longPriceDisplay text onward.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class LongPriceDisplayFlowCollector constructor(private val downstream: FlowCollector<String>) :
    FlowCollector<MMSViewState> {

    override suspend fun emit(value: MMSViewState) {
        // One string per state, emitted in the same order.
        downstream.emit(value.longPriceDisplay)
    }
}
