package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.common.bignum.XBigNum

/**
 * An issue found in a booking proposal. [side] names the affected side, if any; [blocking] tells
 * whether the issue prevents the booking.
 */
sealed class BookTradeIssue(val side: Int?, val blocking: Boolean) {
    /** Warning. The booking's timestamp lies in the future. */
    object TimestampInFuture : BookTradeIssue(null, false)
    /** Blocks. The Symbol did not resolve to a supported contract. */
    class SymbolUnreadable(side: Int) : BookTradeIssue(side, true)
    /** Blocks. The Side-specified size is missing or zero. */
    class SizeMissingOrZero(side: Int) : BookTradeIssue(side, true)
    /** Blocks. The Side-specified price did not resolve to a non-negative value. */
    class PriceMissingOrNegative(side: Int): BookTradeIssue(side, true)
    /** Blocks. The Symbol's multiplier did not resolve to a positive value. */
    class MultiplierMissingOrNotPositive(side: Int): BookTradeIssue(side, true)
    /** Blocks. The account for the booking is missing. */
    object AccountMissing : BookTradeIssue(null, true)
    /** Warning. [count] executions exist later than the booking's timestamp. */
    class LaterExecutionsExist(side: Int, val count: Int) : BookTradeIssue(side, false)
    /** Warning. The position at the booking's timestamp, [positionAtTimestamp], is too small for the booking. */
    class PositionTooSmall(side: Int, val positionAtTimestamp: XBigNum) : BookTradeIssue(side, false)
    /** Blocks. The chosen Trade is archived. */
    class TradeArchived(side: Int) : BookTradeIssue(side, true)
    /** Blocks. There is no Trade to book the execution into. */
    class TradeMissing(side: Int) : BookTradeIssue(side, true)
}
