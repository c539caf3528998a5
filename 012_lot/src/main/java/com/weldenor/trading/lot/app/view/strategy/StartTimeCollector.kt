/*
 * Sends the startTime of each incoming MMSViewState to the downstream collector, one value per
 * state, in source order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

internal class StartTimeCollector<T>(private val downstream: FlowCollector<LocalTime>) :
    FlowCollector<MMSViewState> {
    override suspend fun emit(value: MMSViewState) {
        downstream.emit(value.startTime)
    }
}
