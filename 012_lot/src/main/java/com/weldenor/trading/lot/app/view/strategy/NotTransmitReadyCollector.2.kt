/*
 * Passes the inverse of each incoming view state's transmitReady flag to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class NotTransmitReadyCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Every value must be an OpeningStockViewState, or the cast fails.
        val state = value as OpeningStockViewState
        downstream.emit(!state.transmitReady)
    }
}
