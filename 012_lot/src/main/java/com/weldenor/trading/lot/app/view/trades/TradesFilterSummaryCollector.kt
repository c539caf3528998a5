package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

internal class TradesFilterSummaryCollector(
    private val downstream: FlowCollector<String>
): FlowCollector<TradesPaneState> {
    override suspend fun emit(value: TradesPaneState) {
        // Emits "selected/all" strategy counts, e.g. 3 of 8 strategies selected gives "3/8".
        downstream.emit(value.filter.let { "${it.selectedStrategies.size}/${it.allStrategies.size}" })
    }
}
