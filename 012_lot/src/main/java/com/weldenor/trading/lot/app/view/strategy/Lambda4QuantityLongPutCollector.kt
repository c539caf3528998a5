/*
 * Forwards each incoming view state's quantityLongPut, null included, to the wrapped Int?
 * collector, with one emission per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class Lambda4QuantityLongPutCollector(
    private val collector: FlowCollector<Int?>
) : FlowCollector<SmartEntryOptionsViewState> {
    override suspend fun emit(value: SmartEntryOptionsViewState) {
        collector.emit(value.quantityLongPut)
    }
}
