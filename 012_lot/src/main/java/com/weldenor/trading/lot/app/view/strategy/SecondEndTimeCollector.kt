/*
 * Passes each MMSViewState's endTime, the same field EndTimeCollector reads, to the downstream
 * collector, one value per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

internal class SecondEndTimeCollector<T>(private val downstream: FlowCollector<LocalTime>) :
    FlowCollector<MMSViewState> {
    override suspend fun emit(value: MMSViewState) {
        downstream.emit(value.endTime)
    }
}
