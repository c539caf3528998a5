/*
 * Row model for a position; the actual position defaults to zero and the net PnL to null when not
 * given.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

private data class PositionItem(val account: String, val assetKey: String, val symbol: String, val amount: Double, val actualPosition: XBigNum = XBigNum.ZERO, val netPnl: XBigNum? = null) {
}
