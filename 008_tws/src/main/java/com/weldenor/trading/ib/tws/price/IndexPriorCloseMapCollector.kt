/*
 * Keeps only tick-price responses of type CLOSE or DELAYED_CLOSE, scales their price and forwards
 * it downstream. Every other response, and any tick whose price is null, emits nothing.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlinx.coroutines.flow.FlowCollector

/**
 * Thin bridge converting [TwsResponse] items to [XBigNum] using the provided collector.
 */
class IndexPriorCloseMapCollector(
    private val downstream: FlowCollector<XBigNum>,
    private val twsContract: ContractDetailsResponse,
) : FlowCollector<TwsResponse> {
    override suspend fun emit(value: TwsResponse) {
        val closePrice: XBigNum? = when {
            value is TickPriceResponse && value.tickType == TickType.CLOSE ->
                value.priceOrNull()?.div(twsContract.priceMagnifier ?: 1)
            value is TickPriceResponse && value.tickType == TickType.DELAYED_CLOSE ->
                value.priceOrNull()?.div(twsContract.priceMagnifier ?: 1)
            else -> null
        }
        if (closePrice != null) {
            downstream.emit(closePrice)
        }
    }
}
