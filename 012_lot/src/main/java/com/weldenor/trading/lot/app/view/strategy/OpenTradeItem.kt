package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeDB

/** Offener Trade mit Symbol, Position und optionalem Netto-PnL. */
private data class OpenTradeItem(
    val trade: TradeDB,
    val symbol: String,
    val position: XBigNum = XBigNum.ZERO,
    val netPnl: XBigNum? = null
)
