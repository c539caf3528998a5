package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.lot.business.conversion.Money

/**
 * Anzeigemodell für eine offene Position mit unrealisiertem P&L.
 */
data class OpenPositionView(
    val contract: Contract?,
    val symbol: String,
    val quantity: XBigNum,
    val avgEntryPrice: XBigNum?,
    val multiplier: XBigNum,
    val currency: String,
    val marketPrice: MarketPrice?,
    val unrealized: Money?,
    val unrealizedSystem: Money?
)
