/*
 * Carries an open position's contract, quantity, entry price, entry time and multiplier as an
 * immutable data class implementing OpenPosition.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * No field has a default, so every value must be passed.
 */
@OptIn(ExperimentalTime::class)
internal data class OpenPositionData(
    override val contract: Contract,
    override val quantity: XBigNum,
    override val entryPrice: XBigNum,
    override val entryTimestamp: Instant,
    override val multiplier: XBigNum
) : OpenPosition
