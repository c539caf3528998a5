/*
 * Forwards each VannaViewState's nullable piLongThreshold3 downstream; PiLongThreshold3Flow wraps
 * callers' collectors in it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class PiLongThreshold3FlowCollector<T>(private val downstream: FlowCollector<Double?>): FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any other input type throws ClassCastException.
        value as VannaViewState
        downstream.emit(value.piLongThreshold3)
    }
}
