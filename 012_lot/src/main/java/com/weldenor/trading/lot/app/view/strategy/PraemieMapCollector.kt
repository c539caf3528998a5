/*
 * Maps each IncomeTradeState to its praemie value and emits that to the wrapped downstream
 * collector, one per input.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class PraemieMapCollector(private val downstream: FlowCollector<Double>) :
    FlowCollector<IncomeTradeState> {
    override suspend fun emit(value: IncomeTradeState) {
        downstream.emit(value.praemie)
    }
}
