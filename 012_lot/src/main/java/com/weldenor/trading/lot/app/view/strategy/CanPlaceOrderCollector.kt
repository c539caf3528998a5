/*
 * Forwards each emitted state's canPlaceOrder flag as a Boolean to the wrapped downstream
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class CanPlaceOrderCollector<in T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as MagicMahomesState).canPlaceOrder)
    }
}
