/*
 * Passes the short-call quantity of each view state to the wrapped collector, one emission per
 * state, with nulls kept.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewQuantityCollector(
    private val collector: FlowCollector<Int?>
) : FlowCollector<SmartEntryOptionsViewState> {

    override suspend fun emit(value: SmartEntryOptionsViewState) {
        collector.emit(value.quantityShortCall)
    }
}
