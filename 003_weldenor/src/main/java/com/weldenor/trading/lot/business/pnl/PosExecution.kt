/*
 * Describes one execution as the PnL code reads it: price, quantity, commission and multiplier;
 * settlement stays null unless an implementation overrides it.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.Instant

interface PosExecution {
    val timestamp: Instant
    val symbol: Contract
    val price: XBigNum
    val quantity: XBigNum
    val commission: XBigNum
    val multiplier: XBigNum
    val settlement: XBigNum?
        get() = null
}
