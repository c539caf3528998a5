/*
 * Turns each received state into true when none of its orders is selected, then forwards that
 * downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class NoSelectedOrdersCollector <T> (private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An empty order list yields true.
        downstream.emit((value as TitanState).orders.none { it.selected })
    }
}
