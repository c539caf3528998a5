/*
 * Passes only each UI state's quantity to an integer downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class QuantityCollector(private val downstream: FlowCollector<Int>) :
    FlowCollector<PreEarningsController.UiState> {
    /**
     * Repeated quantities are not deduplicated here.
     */
    override suspend fun emit(value: PreEarningsController.UiState) =
        downstream.emit(value.quantity)
}
