/*
 * Forwards each view state's tpShortCall value, null included, to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TpShortCallCollector<T>(private val downstream: FlowCollector<Double?>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Values must be SmartEntryOptionsViewState, or this cast throws ClassCastException.
        val state = value as SmartEntryOptionsViewState
        downstream.emit(state.tpShortCall)
    }

}
