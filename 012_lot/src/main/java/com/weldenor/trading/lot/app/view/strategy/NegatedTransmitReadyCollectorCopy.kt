/*
 * Turns each incoming IncomeTradeState into the opposite of its transmitReady flag and emits that
 * Boolean downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class NegatedTransmitReadyCollectorCopy<T>(
    private val downstream: FlowCollector<Boolean>
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any value that is not an IncomeTradeState.
        value as IncomeTradeState

        downstream.emit(
            !value.transmitReady
        )
    }
}
