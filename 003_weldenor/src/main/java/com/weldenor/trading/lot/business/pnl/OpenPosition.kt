package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Строгий инвариант для открытой позиции: цена и время входа всегда присутствуют.
 */
@OptIn(ExperimentalTime::class)
interface OpenPosition {
    /**
     * Unlike ClosedPosition, there are no exit, pnl or commission fields, because nothing here has
     * closed yet.
     */
    val contract: Contract
    val quantity: XBigNum
    val entryPrice: XBigNum
    val entryTimestamp: Instant
    val multiplier: XBigNum
}
