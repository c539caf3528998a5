/*
 * Forwards the quantity of each FourDTEState it receives, null included, to downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewMap10QuantityCollector<T>(private val downstream: FlowCollector<Int?>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Values must be FourDTEState, or the cast throws.
        val it = value as FourDTEState
        downstream.emit(it.quantity);
    }
}
