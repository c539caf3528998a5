/*
 * Pairs one TradeDB row with its date, symbols text, nullable P&L amounts and open positions, in a
 * data class compared and copied by value.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.service.OpenPositionView
import kotlinx.datetime.LocalDate

data class TradeItemState(
    val trade: TradeDB,
    val date: LocalDate?,
    val symbols: String,
    val realizedPnl: XBigNum?,
    val unrealizedPnl: XBigNum?,
    val commission: XBigNum?,
    val netPnl: XBigNum?,
    val openPositions: List<OpenPositionView>,
)
