/*
 * Forwards only BID and ASK ticks to the wrapped collector and silently drops every other tick
 * type.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow.PriceTickData

import kotlinx.coroutines.flow.FlowCollector

class BidAskFilterCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every value must be a PriceTickData, because any other value makes this cast throw and
        // ends the collection.
        val tickData = value as PriceTickData
        if (tickData.tickType == TickType.BID || tickData.tickType == TickType.ASK) {
            downstream.emit(value)
        }
    }
}
