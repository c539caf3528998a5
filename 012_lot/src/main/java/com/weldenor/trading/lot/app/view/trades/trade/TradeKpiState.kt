package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Immutable snapshot of trade KPIs.
 */
data class TradeKpiState(
    val realizedPnl: XBigNum? = null,
    val unrealizedPnl: XBigNum? = null,
    val totalPnl: XBigNum? = null,
    val currency: String,
    val executionCount: Int = 0,
    val openPositionCount: Int = 0,
)
