/*
 * Takes the transmit flag from each opening stock view state and emits it downstream unchanged.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TransmitCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val state = value as OpeningStockViewState
        downstream.emit(state.transmit)
    }
}
