/*
 * Casts each value to SmartEntryViewState and passes its quantityShortCall to the downstream
 * collector, in arrival order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class QuantityShortCallFlowCollector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        return downstream.emit((value as SmartEntryViewState).quantityShortCall)
    }
}
