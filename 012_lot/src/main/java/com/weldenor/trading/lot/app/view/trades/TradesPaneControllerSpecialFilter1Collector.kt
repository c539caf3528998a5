/*
 * Checks each filter state's initialized flag before handing it to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only initialized filter states. */
internal class TradesPaneControllerSpecialFilter1Collector(private val downstream: FlowCollector<FilterState>): FlowCollector<FilterState> {
    override suspend fun emit(value: FilterState) {
        // Uninitialized states are dropped and never emitted.
        if (value.initialized) {
            downstream.emit(value)
        }
    }
}
