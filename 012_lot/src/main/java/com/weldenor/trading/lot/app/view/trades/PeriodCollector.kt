/*
 * Passes the period inside each pane state's filter on to the wrapped collector, and nothing else.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class PeriodCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<TradesPaneState> {

    override suspend fun emit(value: TradesPaneState) {
        @Suppress("UNCHECKED_CAST")
        collector.emit(value.filter.period as T)
    }
}
