package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeDB

/**
 * A raw, **unvalidated** side as entered: every field but the symbol may be missing.
 */
data class BookTradeSideInput(
    val trade: TradeDB?,
    val symbol: String,
    val size: XBigNum?,
    val price: XBigNum?,
    val multiplier: XBigNum?,
) {
    /**
     * The [BookTradeSide] with a trimmed symbol, or null when the trade, size, price or
     * multiplier is missing.
     */
    fun toSide(): BookTradeSide? {
        // Returns on the first missing field, so a null result does not say which one; the symbol
        // is never checked here.
        val trade = trade ?: return null
        val size = size ?: return null
        val price = price ?: return null
        val multiplier = multiplier ?: return null
        return BookTradeSide(
            trade = trade,
            symbol = symbol.trim(),
            size = size,
            price = price,
            multiplier = multiplier,
        )
    }
}
