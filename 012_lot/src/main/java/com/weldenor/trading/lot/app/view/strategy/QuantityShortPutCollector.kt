/*
 * Forwards each view state's short-put quantity to the wrapped collector, turning a stream of
 * states into integers.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class QuantityShortPutCollector(private val downstream: FlowCollector<Int>) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.quantityShortPut)
    }
}
