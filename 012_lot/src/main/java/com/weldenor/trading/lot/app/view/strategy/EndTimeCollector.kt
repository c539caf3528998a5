/*
 * Forwards the endTime of each MMSViewState it receives to the downstream LocalTime collector,
 * suspending until that collector accepts it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

internal class EndTimeCollector<T>(private val downstream: FlowCollector<LocalTime>) :
    FlowCollector<MMSViewState> {
    override suspend fun emit(value: MMSViewState) {
        downstream.emit(value.endTime)
    }
}
