/*
 * Turns each price tick into a Price that keeps the tick's timestamp and price, always typed FAIR,
 * and sends it downstream.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceType
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow.PriceTickData

import kotlinx.coroutines.flow.FlowCollector

class PriceMapCollector<T>(
    private val downstream: FlowCollector<Price>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Expects PriceTickData; any other value fails this cast before anything is emitted.
        val ticker = value as PriceTickData

        val pricePoint = Price(
            ticker.timestamp,
            ticker.price,
            PriceType.FAIR
        )

        return downstream.emit(pricePoint)
    }
}
