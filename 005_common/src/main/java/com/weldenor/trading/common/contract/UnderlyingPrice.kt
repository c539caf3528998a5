package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant

/**
 * The underlying asset's price at a specific moment.
 */
data class UnderlyingPrice(
    val price: XBigNum,
    val timestamp: Instant,
    val source: PriceSource,
)
