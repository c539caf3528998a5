/*
 * Passes on only the error flag of each view state and drops the rest of the state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TradesErrorCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<OpeningStockViewState> {
    override suspend fun emit(value: OpeningStockViewState) {
        downstream.emit(value.error)
    }
}
