package com.weldenor.trading.lot.app.view.assignment.item

import com.weldenor.trading.common.bignum.XBigNum

/**
 * UI-side snapshot of a trade's PnL summary. Produced by [tradePnlView];
 * backs [TradeUI.netPnlProperty]/[TradeUI.openPositionCountProperty].
 * Both values are `null` when unknown.
 */
data class TradePnlView(
	val netPnl: XBigNum?,
	val openPositionCount: Int?,
) {
	companion object {
		/**
		 * Shared instance for the unknown state, with both fields null, so netPnl and count both
		 * read as unknown.
		 */
		val EMPTY = TradePnlView(netPnl = null, openPositionCount = null)
	}
}
