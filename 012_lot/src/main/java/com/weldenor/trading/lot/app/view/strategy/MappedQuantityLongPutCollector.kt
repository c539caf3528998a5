/*
 * Forwards each SmartEntryViewState's quantityLongPut value to an Int collector and drops the rest
 * of the state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class MappedQuantityLongPutCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.quantityLongPut)
    }
}
