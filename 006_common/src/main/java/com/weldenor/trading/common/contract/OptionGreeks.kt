package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant

/**
 *   Calculated Greeks and implied volatility for an option.
 */
data class OptionGreeks(
    val timestamp: Instant?,
    val theoPrice: XBigNum?,            // theoretical option price
    val impliedVolatility: XBigNum?,
    val delta: XBigNum?,
    val gamma: XBigNum?,
    val vega: XBigNum?,
    val theta: XBigNum?,
    val rho: XBigNum?,
    val underlyingPrice: XBigNum?,
    val pvDividend: XBigNum?,
    val source: PriceSource,
) {
}
