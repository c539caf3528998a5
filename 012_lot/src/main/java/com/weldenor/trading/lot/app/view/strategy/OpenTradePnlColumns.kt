package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

/**
 * P/L columns for an open trade: realized, unrealized, commission and net total.
 */
data class OpenTradePnlColumns(
    val realized: XBigNum? = null,
    val unrealized: XBigNum? = null,
    val commission: XBigNum? = null,
    val net: XBigNum? = null
) {
    /**
     * EMPTY has all four columns null, for a trade with no P/L figures yet.
     */
    companion object {
        val EMPTY = OpenTradePnlColumns()
    }
}
