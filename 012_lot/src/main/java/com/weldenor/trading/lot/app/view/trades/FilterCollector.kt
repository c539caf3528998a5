/*
 * Passes only the filter from each incoming pane state to the wrapped collector, with no other
 * change.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class FilterCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<TradesPaneState> {

    override suspend fun emit(value: TradesPaneState) {
        @Suppress("UNCHECKED_CAST")
        collector.emit(value.filter as T)
    }
}
