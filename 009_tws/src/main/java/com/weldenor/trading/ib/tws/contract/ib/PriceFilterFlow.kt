/*
 * Wraps a tick flow so that each collection runs the source through a PriceFilterCollector for the
 * given contract, yielding only that contract's chosen tick kind.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow.PriceTickData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PriceFilterFlow(
    private val source: Flow<PriceTickData>,
    private val contract: Contract
) : Flow<PriceTickData> {
    override suspend fun collect(collector: FlowCollector<PriceTickData>) {
        // A new filter is built on every collect call, and the source is collected once per call.
        val priceFilterCollector = PriceFilterCollector(collector, contract)
        source.collect(priceFilterCollector)
    }
}
