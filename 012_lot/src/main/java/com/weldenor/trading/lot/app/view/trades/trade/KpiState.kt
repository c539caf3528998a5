/*
 * Holds a trade view's KPI figures; every PnL value and both counts start at zero.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum

private data class KpiState(
    val realizedPnl: XBigNum = XBigNum.ZERO,
    val unrealizedPnl: XBigNum = XBigNum.ZERO,
    val totalPnl: XBigNum = XBigNum.ZERO,
    val executionCount: Int = 0,
    val openPositionCount: Int = 0,
)
