package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow

import kotlinx.coroutines.flow.FlowCollector

/**
 * Only passes on ticks of TickType.MARK_PRICE, LAST or CLOSE.
 */

class PriceFilterTickTypeCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Any value that is not a PriceTickData throws ClassCastException here, so only price tick
    // streams may feed this collector.
    val priceTick = value as IChMarketDataFlow.PriceTickData

    // Tick types that are let through
    val tickTypeArr = arrayOf(TickType.MARK_PRICE, TickType.LAST, TickType.CLOSE)

    if(tickTypeArr.contains(priceTick.tickType))
      downstream.emit(value)
  }
}
