/*
 * Passes on only one kind of price tick per contract and drops the rest: MARK_PRICE for live
 * options, CLOSE for frozen options, and LAST for everything else.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow.PriceTickData

import kotlinx.coroutines.flow.FlowCollector

class PriceFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val contract: Contract
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Expects only PriceTickData here; any other value fails this cast before it is filtered.
        val ticker = value as PriceTickData

        // Option cases are checked first, so an Option with any other market data type falls
        // through to else and keeps only LAST ticks.
        val filter = when {
            contract is Option && ticker.marketDataType == MarketDataType.LIVE -> {
                ticker.tickType == TickType.MARK_PRICE
            }
            contract is Option && ticker.marketDataType == MarketDataType.FROZEN -> {
                ticker.tickType == TickType.CLOSE
            }
            else -> {
                ticker.tickType == TickType.LAST
            }
        }

        // A rejected tick returns without emitting, so the downstream collector never sees it.
        if (filter) {
            return downstream.emit(value)
        }
    }
}
