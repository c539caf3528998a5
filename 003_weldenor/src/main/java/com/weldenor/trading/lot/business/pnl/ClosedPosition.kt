/*
 * Describes a finished trade: contract, quantity, entry and exit prices and times, multiplier and
 * pnl must all be supplied.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Строгий инвариант для закрытой позиции: на выходе всегда полная информация.
 */
@OptIn(ExperimentalTime::class)
interface ClosedPosition {
    val contract: Contract
    val quantity: XBigNum
    val entryPrice: XBigNum
    val exitPrice: XBigNum
    val entryTimestamp: Instant
    val exitTimestamp: Instant
    val multiplier: XBigNum
    val pnl: XBigNum
    /**
     * Implementations that do not override commission report zero, and settlement is null when
     * none is given.
     */
    val commission: XBigNum get() = XBigNum.ZERO
    val settlement: XBigNum? get() = null
}
