/*
 * Forwards each view state's quantityLongCall value downstream, one emission per state, without
 * filtering out repeated values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class QuantityLongCallCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.quantityLongCall)
    }
}
