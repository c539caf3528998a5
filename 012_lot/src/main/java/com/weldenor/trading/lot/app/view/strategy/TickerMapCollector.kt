/*
 * Casts each value to SmartEntryEquitiesState and emits its stock's tickerSymbol downstream, or
 * null when the state has no stock.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TickerMapCollector<T> (private val downstream: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as SmartEntryEquitiesState
        val stock = state.stock
        downstream.emit(stock?.tickerSymbol)
    }
}
