/*
 * Gives a view of the source tick flow with only the ticks PriceFilterContractCollector accepts
 * for this contract.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PriceFilterContractFlow(private val source: Flow<IChMarketDataFlow.PriceTickData>, private val contract: Contract) : Flow<IChMarketDataFlow.PriceTickData> {
  override suspend fun collect(collector: FlowCollector<IChMarketDataFlow.PriceTickData>) {
    // Each collect starts a new collection of the source.
    source.collect(PriceFilterContractCollector(collector, contract))
  }
}
