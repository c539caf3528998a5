/*
 * Maps each SpxIronCondorState to its canPlaceOrder flag and forwards that Boolean to the
 * downstream collector, one per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class CanPlaceOrderCollector(
    private val downstream: FlowCollector<Boolean>
): FlowCollector<SpxIronCondorState> {
    override suspend fun emit(value: SpxIronCondorState) {
        downstream.emit(value.canPlaceOrder)
    }
}
