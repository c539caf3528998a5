/*
 * Narrows a mixed market-data tick flow to price ticks by collecting the wrapped flow through
 * PriceTickFlowCollector, so other tick kinds never reach the caller's collector.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PriceTickFlow(
    private val thisUnsafeTransform: Flow<IChMarketDataFlow.TickData>
) : Flow<IChMarketDataFlow.PriceTickData> {
    override suspend fun collect(collector: FlowCollector<IChMarketDataFlow.PriceTickData>) {
        thisUnsafeTransform.collect(PriceTickFlowCollector<Any?>(collector))
    }

}
