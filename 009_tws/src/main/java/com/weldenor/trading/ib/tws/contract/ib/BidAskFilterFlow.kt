/*
 * Wraps an upstream tick flow so that each call to collect runs it through a new
 * BidAskFilterCollector around the caller's collector.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow.PriceTickData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BidAskFilterFlow(private val upstream: Flow<PriceTickData>) : Flow<PriceTickData> {
    override suspend fun collect(collector: FlowCollector<PriceTickData>) =
            upstream.collect(BidAskFilterCollector(collector))
}
