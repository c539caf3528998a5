/*
 * A collector adapter that forwards the orders of each received state downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/** Projiziert den [TitanState] auf seine Orders. */
internal class EquityGrowthSystemViewSpecialInlinedMap3Collector<T>(private val downstream: FlowCollector<List<TitanOrderItem>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a TitanState fails with ClassCastException.
        downstream.emit((value as TitanState).orders)
    }
}
