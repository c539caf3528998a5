/*
 * Forwards only values that are PriceTickData to the wrapped collector and silently drops every
 * other value, null included.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow.PriceTickData

import kotlinx.coroutines.flow.FlowCollector

class PriceTickFilterCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value is PriceTickData) {
            downstream.emit(value)
        }
    }
}
