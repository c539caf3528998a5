/*
 * Wraps a tick flow so that each collect goes through PriceFilterTickTypeCollector, which keeps
 * only MARK_PRICE, LAST and CLOSE ticks.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PriceFilterTickTypeFlow(private val source: Flow<IChMarketDataFlow.PriceTickData>) : Flow<IChMarketDataFlow.PriceTickData> {
  override suspend fun collect(collector: FlowCollector<IChMarketDataFlow.PriceTickData>) {
    source.collect(PriceFilterTickTypeCollector(collector))
  }
}
