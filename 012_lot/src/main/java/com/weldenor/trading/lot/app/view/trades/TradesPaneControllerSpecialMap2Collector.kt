/*
 * Projects each pane state onto its filter and emits it downstream, repeats of an unchanged filter
 * included.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

/**
 * Just map `TradesPaneState -> filter: FilterState` */
internal class TradesPaneControllerSpecialMap2Collector(private val downstream: FlowCollector<FilterState>): FlowCollector<TradesPaneState> {
    override suspend fun emit(value: TradesPaneState) {
        downstream.emit(value.filter)
    }
}
