/*
 * Turns each TitanState into a flag that is true when none of its orders is selected, and passes
 * that flag on.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class AllUnselectedEmitter<T : Any>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {

        val state = value as TitanState

        // An empty orders list also gives true.
        downstream.emit(
            state.orders.none { it.selected }
        )
    }
}
