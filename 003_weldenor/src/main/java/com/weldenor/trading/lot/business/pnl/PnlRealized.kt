/*
 * Holds a realized profit-and-loss result at one timestamp, with the open and closed positions
 * behind it; the settlement and net totals are recomputed on each read.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant

data class PnlRealized(
    val timestamp: Instant,
    val openPositions: List<OpenPosition>,
    val closedPositions: List<ClosedPosition>,
    val pnl: XBigNum,
    val commission: XBigNum,
) {
    val settlement: XBigNum
        get() = closedPositions.fold(XBigNum.ZERO) { acc, cp ->
            acc.plus(cp.settlement ?: XBigNum.ZERO)
        }

    /**
     * Net is pnl plus settlement minus commission; for example, pnl 100, settlements 10 and null,
     * and commission 5 give 105.
     */
    val netPnl: XBigNum
        get() = pnl.plus(settlement).minus(commission)
}
