/*
 * Turns each pane state into a Boolean telling whether its filter period is CUSTOM.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class CustomPeriodCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every value must be a TradesPaneState, or this cast throws.
        collector.emit((value as TradesPaneState).filter.period == TradesPeriod.CUSTOM)
    }
}
