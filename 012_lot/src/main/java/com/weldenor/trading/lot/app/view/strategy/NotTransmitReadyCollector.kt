/*
 * Forwards the negation of each state's transmitReady flag downstream, so true means not ready.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class NotTransmitReadyCollector<T>(private val downstream: FlowCollector<Boolean>): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast fails for values that are not a FourDTEState.
        with (value as FourDTEState) { downstream.emit(!transmitReady) }
    }
}
