/*
 * Turns each incoming state into its canPlaceOrder flag and forwards it downstream, one Boolean
 * per state, in order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class CanPlaceOrderCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ZeroDTEOpeningPutIWMState> {

    override suspend fun emit(value: ZeroDTEOpeningPutIWMState) {
        downstream.emit(value.canPlaceOrder)
    }
}
