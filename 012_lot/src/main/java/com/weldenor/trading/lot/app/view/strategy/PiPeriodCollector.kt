/*
 * Passes the piPeriod of each MMSViewState, which may be null, on to a collector of Int? values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class PiPeriodCollector(private val downstream: FlowCollector<Int?>): FlowCollector<MMSViewState> {
    override suspend fun emit(value: MMSViewState) {
        // Values are emitted in the same order the source delivers them.
        downstream.emit(value.piPeriod)
    }
}
