/*
 * Collection is cold: each downstream collect re-collects the wrapped state flow and forwards one
 * deviation per state, in order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each view state to its maximum long call deviation.
class MMSViewMaxDeviationLongCallFlow(val flow: Flow<MMSViewState>) : Flow<Double?> {

    override suspend fun collect(collector: FlowCollector<Double?>) {
        flow.collect(object : FlowCollector<MMSViewState> {
            override suspend fun emit(value: MMSViewState) {
                // Null deviations are forwarded too, never skipped.
                collector.emit(value.maxDeviationLongCall)
            }

        })
    }
}
