/*
 * Passes the tpShortPut value of each view state downstream unchanged, including null.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda6TpShortPutCollector(
    private val downstream: FlowCollector<Double?>
) : FlowCollector<SmartEntryOptionsViewState> {

    override suspend fun emit(value: SmartEntryOptionsViewState) {
        // There is no filtering or deduplication, so repeated equal values are each emitted.
        downstream.emit(value.tpShortPut)
    }
}
