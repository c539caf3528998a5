/*
 * Holds open and closed position lists together with realized PnL and total commissions, both as
 * XBigNum values.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum

data class FifoPnlResult(
    val openPositions: List<OpenPosition>,
    val closedPositions: List<ClosedPosition>,
    val realizedPnl: XBigNum,
    val totalCommissions: XBigNum
)
