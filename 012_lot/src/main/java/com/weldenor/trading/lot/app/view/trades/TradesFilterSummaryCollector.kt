package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class TradesFilterSummaryCollector<T>(
    private val downstream: FlowCollector<String>
): FlowCollector<TradesPaneState> {
    override suspend fun emit(value: TradesPaneState) {
        // Emits "selected/all" strategy counts, e.g. 3 of 8 strategies selected gives "3/8"; the
        // type parameter T is never used.
        downstream.emit(value.filter.let { "${it.selectedStrategies.size}/${it.allStrategies.size}" })
    }
}
