/*
 * Passes a price tick downstream only when its tick type is the one picked by its market data type
 * and by whether the contract is an option, and drops every other tick.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow

import kotlinx.coroutines.flow.FlowCollector

/**
 * Algo is as follows:
 * If MarketDataType.DELAYED_FROZEN or FROZEN then only accept TickType.CLOSE
 * If Option & MarketDataType.DELAYED or LIVE then only accept TickType.MARK_PRICE
 * else only accept TickType.LAST
 *
 */

class PriceFilterContractCollector<T>(private val downstream: FlowCollector<T>, private val contract: Contract) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Every value must be a PriceTickData; any other value makes this cast throw
    // ClassCastException.
    val priceTick = value as IChMarketDataFlow.PriceTickData
    val emitValue = when {
      // The frozen cases come first, so a frozen option tick passes only as CLOSE. A delayed
      // option tick passes only as MARK_PRICE, but a delayed stock tick passes as LAST.
      priceTick.marketDataType == MarketDataType.DELAYED_FROZEN ->  priceTick.tickType == TickType.CLOSE
      priceTick.marketDataType == MarketDataType.FROZEN -> priceTick.tickType == TickType.CLOSE
      contract is Option && priceTick.marketDataType == MarketDataType.DELAYED -> priceTick.tickType == TickType.MARK_PRICE
      contract is Option && priceTick.marketDataType == MarketDataType.LIVE -> priceTick.tickType == TickType.MARK_PRICE
      else -> priceTick.tickType == TickType.LAST
    }

    // A dropped tick emits nothing and returns at once.
    if(emitValue)
      downstream.emit(value)
  }
}
