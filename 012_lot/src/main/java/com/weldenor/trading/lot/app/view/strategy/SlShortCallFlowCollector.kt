/*
 * Forwards only the slShortCall of each incoming MMSViewState downstream, suspending until
 * downstream accepts it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SlShortCallFlowCollector(private val downstream: FlowCollector<Double?>) :
    FlowCollector<MMSViewState> {
    override suspend fun emit(value: MMSViewState) {
        downstream.emit(value.slShortCall)
    }
}
