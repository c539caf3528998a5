/*
 * Extracts usable prices from tick responses, optionally rounding them to a minimum tick.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse

/**
 * A price of -1 or 0 is discarded only when size is zero.
 */
fun TickPriceResponse.priceOrNull(): XBigNum? = price
    ?.takeIf { it != XBigNum.MINUS_ONE && it != XBigNum.ZERO || size != XBigNum.ZERO }

fun TickPriceResponse.markPriceOrNull(minTick: XBigNum?): XBigNum? =
    priceOrNull()?.let { price ->
        minTick?.let { price.round(it) } ?: price
    }
