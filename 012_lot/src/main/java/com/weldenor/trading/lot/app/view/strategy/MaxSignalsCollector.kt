/*
 * Forwards the maxSignals of each MMSViewState to a collector of Int? values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class MaxSignalsCollector(private val downstream: FlowCollector<Int?>): FlowCollector<MMSViewState> {
    override suspend fun emit(value: MMSViewState) {
        // A null maxSignals is emitted as null rather than skipped.
        downstream.emit(value.maxSignals)
    }
}
