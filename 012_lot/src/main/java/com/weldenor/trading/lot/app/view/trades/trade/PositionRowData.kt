package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Data for a single position row.
 *
 * [entryPrice], [currentPrice] and [unrealizedPnl] are optional because they may be unknown.
 */
data class PositionRowData(
    val symbol: String,
    val position: XBigNum,
    val entryPrice: XBigNum?,
    val currentPrice: XBigNum?,
    val unrealizedPnl: XBigNum?,
)
