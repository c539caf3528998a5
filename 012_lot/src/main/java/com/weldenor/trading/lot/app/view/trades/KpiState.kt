package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum

/**
 * KPI по текущей выборке. Все поля могут быть null.
 */
data class KpiState(
    val realizedPnl: XBigNum? = null,
    val unrealizedPnl: XBigNum? = null,
    val commission: XBigNum? = null,
    val net: XBigNum? = null,
    val tradeCount: Int? = null,
    val winRate: XBigNum? = null,
    val avgWin: XBigNum? = null,
    val avgLoss: XBigNum? = null,
)
