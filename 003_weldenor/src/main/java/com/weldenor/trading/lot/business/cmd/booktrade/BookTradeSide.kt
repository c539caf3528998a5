package com.weldenor.trading.lot.business.cmd.booktrade

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeDB

/**
 * One complete side of a booked trade: the resolved [trade], its [symbol], the signed [size],
 * the [price] and the contract [multiplier].
 */
data class BookTradeSide(
    val trade: TradeDB,
    val symbol: String,
    val size: XBigNum,
    val price: XBigNum,
    val multiplier: XBigNum,
) {
    /** The currency of the symbol, or null when it cannot be determined. */
    val currency: String? get() = BookTradeDefaults.currencyOf(symbol)
}
