package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant

/**
 * Execution of (part of) an order or trigger or the closing of a position.
 */
data class Execution(
    val contract: Contract,
    val timestamp: Instant,
    val size: XBigNum,
    val price: XBigNum,
    val commission: XBigNum,
    val orderIdent: String? = null
)
