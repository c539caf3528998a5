package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.MarketPrice

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each [MarketPrice] of the price flow to the enclosing flow's [downstream] collector. */
internal class MarketPriceForwarder(
    private val downstream: FlowCollector<MarketPrice>,
) : FlowCollector<MarketPrice> {
    /**
     * Each value is passed on unchanged and in order, and any exception from downstream reaches
     * the caller.
     */
    override suspend fun emit(value: MarketPrice) {
        downstream.emit(value)
    }
}
