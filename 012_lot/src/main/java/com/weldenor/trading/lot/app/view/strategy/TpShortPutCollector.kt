/*
 * Forwards each view state's tpShortPut value downstream unchanged, null included, without
 * filtering out repeated values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TpShortPutCollector(
    private val downstream: FlowCollector<Double?>
) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.tpShortPut)
    }
}
