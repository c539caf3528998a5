/*
 * Passes just the quantity of each FourtyFiveDTEState downstream, as the collector QuantityFlow
 * uses.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class QuantityCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<FourtyFiveDTEState> {

    override suspend fun emit(value: FourtyFiveDTEState) {
        downstream.emit(value.quantity)
    }
}
