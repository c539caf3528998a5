/*
 * Holds one quote snapshot in which any side, size or timestamp may be missing.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant

data class BidAsk(
    val bid: XBigNum?,
    val bidSize: XBigNum?,
    val ask: XBigNum?,
    val askSize: XBigNum?,
    val timestamp: Instant?,
    val source: PriceSource,
) {
    val isComplete: Boolean get() = bid != null && ask != null

    /**
     * Null unless both sides are present, matching isComplete; otherwise the average of bid and
     * ask.
     */
    val mid: XBigNum? get() = if (bid != null && ask != null) (bid + ask) / 2 else null
}
