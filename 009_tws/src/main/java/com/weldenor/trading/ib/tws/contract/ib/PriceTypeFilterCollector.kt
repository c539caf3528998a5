/*
 * Drops every value that is not PriceTickData, null included, and passes the rest on unchanged.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow.PriceTickData

import kotlinx.coroutines.flow.FlowCollector

class PriceTypeFilterCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The value is forwarded with its declared type T.
        if (value is PriceTickData) {
            return downstream.emit(value)
        }
    }
}
