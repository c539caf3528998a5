/*
 * Forwards the topN field of each OpeningStockViewState downstream; values of other types make the
 * cast throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TopNCollector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as OpeningStockViewState).topN)
    }
}
