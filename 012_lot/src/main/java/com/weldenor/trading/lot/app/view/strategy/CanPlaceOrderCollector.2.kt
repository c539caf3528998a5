/*
 * Passes on only the canPlaceOrder flag of each emitted UiState; a value that is not a UiState
 * makes the cast throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class CanPlaceOrderCollector <T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val uiState = value as PreEarningsController.UiState
        collector.emit(uiState.canPlaceOrder)
    }
}
