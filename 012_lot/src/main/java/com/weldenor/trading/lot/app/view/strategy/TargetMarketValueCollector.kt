/*
 * Forwards the targetMarketValue of each emitted OpeningStockViewState downstream; any value of
 * another type makes the cast throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TargetMarketValueCollector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as OpeningStockViewState).targetMarketValue)
    }
}
