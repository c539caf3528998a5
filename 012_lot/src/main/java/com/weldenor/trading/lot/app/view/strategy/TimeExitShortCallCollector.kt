/*
 * Forwards each view state's timeExitShortCall duration, which may be null, to the downstream
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Duration

class TimeExitShortCallCollector<T>(private val downstream: FlowCollector<Duration?>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any value that is not a SmartEntryOptionsViewState throws ClassCastException here.
        val state = value as SmartEntryOptionsViewState
        downstream.emit(state.timeExitShortCall)
    }

}
