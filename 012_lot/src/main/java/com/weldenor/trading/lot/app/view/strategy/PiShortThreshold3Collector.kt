/*
 * Forwards each view state's piShortThreshold3 downstream unchanged, null included, suspending
 * until downstream accepts it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class PiShortThreshold3Collector(
    private val downstream: FlowCollector<Double?>
) : FlowCollector<MMSViewState> {

    override suspend fun emit(value: MMSViewState) {
        downstream.emit(value.piShortThreshold3)
    }
}
