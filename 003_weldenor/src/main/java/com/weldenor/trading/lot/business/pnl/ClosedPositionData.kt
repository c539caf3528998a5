/*
 * Holds a closed position as an immutable data class, so equality, hashing and copy are built from
 * its constructor values.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Commission defaults to zero and settlement to null, matching the interface defaults, so callers
 * may omit both.
 */
@OptIn(ExperimentalTime::class)
internal data class ClosedPositionData(
    override val contract: Contract,
    override val quantity: XBigNum,
    override val entryPrice: XBigNum,
    override val exitPrice: XBigNum,
    override val entryTimestamp: Instant,
    override val exitTimestamp: Instant,
    override val multiplier: XBigNum,
    override val pnl: XBigNum,
    override val commission: XBigNum = XBigNum.ZERO,
    override val settlement: XBigNum? = null
) : ClosedPosition
