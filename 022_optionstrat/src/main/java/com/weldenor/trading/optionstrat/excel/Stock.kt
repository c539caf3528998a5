/*
 * Models a stock leg of a trade, adding a symbol to the quantity, entry, current and close prices
 * that it passes to TradePart.
 */
package com.weldenor.trading.optionstrat.excel

import com.weldenor.trading.common.bignum.XBigNum

class Stock(
    trade: Trade,
    val symbol: String,
    quantity: Int,
    entryPrice: XBigNum,
    currentPrice: XBigNum?,
    closePrice: XBigNum?
) : TradePart(
    trade = trade,
    quantity = quantity,
    entryPrice = entryPrice,
    currentPrice = currentPrice,
    closePrice = closePrice
)
