/*
 * Forwards only the withLong flag of each incoming MMSViewState downstream, suspending until
 * downstream accepts it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class WithLongFlowCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<MMSViewState> {
    override suspend fun emit(value: MMSViewState) {
        downstream.emit(value.withLong)
    }
}
