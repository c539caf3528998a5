/*
 * Forwards each state's canPlaceOrder flag downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class IncomeTradeCanPlaceOrderCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Values that are not IncomeTradeState throw ClassCastException from this cast.
        downstream.emit((value as IncomeTradeState).canPlaceOrder)
    }
}
