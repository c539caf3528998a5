package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Data for a single closed position.
 *
 * A closed position carries an [exitPrice] rather than a current/unrealized price.
 */
data class ClosedPositionRowData(
    val symbol: String,
    val quantity: XBigNum,
    val entryPrice: XBigNum?,
    val exitPrice: XBigNum?,
    val realizedPnl: XBigNum?,
    val commission: XBigNum,
    val settlement: XBigNum?,
)
