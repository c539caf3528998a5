/*
 * Emits each upstream state's canPlaceOrder flag downstream, one Boolean per upstream value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21ViewMap79BooleanCollector(private val `$downstream`: FlowCollector<Boolean>) : FlowCollector<Any?>{
    override suspend fun emit(value: Any?) {
        // The upstream must emit only ZeroDTEOpeningPut21State values, or this cast fails.
        val state = value as ZeroDTEOpeningPut21State
        var canPlaceOrder: Boolean = state.canPlaceOrder
        `$downstream`.emit(canPlaceOrder)
    }
}
