/*
 * Emits the negation of each state's transmitReady flag, so true downstream means not ready.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21View7InvertedCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // For example, a state with transmitReady false emits true.
        downstream.emit(!(value as ZeroDTEOpeningPut21State).transmitReady)
    }
}
