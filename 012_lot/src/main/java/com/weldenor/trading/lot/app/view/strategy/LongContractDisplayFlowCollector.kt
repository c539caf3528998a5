/*
 * Receives MMSViewState values and passes only their longContractDisplay text to the wrapped
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class LongContractDisplayFlowCollector constructor(private val downstream: FlowCollector<String>) :
    FlowCollector<MMSViewState> {

    override suspend fun emit(value: MMSViewState) {
        // Suspends until downstream takes the string, so strings keep state order.
        downstream.emit(value.longContractDisplay)
    }
}
