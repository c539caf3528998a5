/*
 * Forwards the long call quantity of each incoming view state to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda5QuantityCollector(
    private val downstream: FlowCollector<Int?>
) : FlowCollector<SmartEntryOptionsViewState> {

    override suspend fun emit(value: SmartEntryOptionsViewState) {
        // A null quantity is emitted too, not filtered out.
        downstream.emit(value.quantityLongCall)
    }
}
