/*
 * Emits only values that are PriceTickData and drops all others without casting, so other types
 * cause no exception.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow

import kotlinx.coroutines.flow.FlowCollector

class PriceIsInstanceCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    if(value is IChMarketDataFlow.PriceTickData)
      downstream.emit(value)
  }
}
