/*
 * Immutable snapshot of one open trade's row values; the four P&L fields stay null until withPnl
 * fills them from a PnlResult.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.strategy.SmartEntryTradeStatus
import kotlin.time.Instant

data class OpenTradeRowState(
    val trade: TradeDB,
    val openedAt: Instant?,
    val account: String,
    val symbols: String,
    val realizedPnl: XBigNum? = null,
    val unrealizedPnl: XBigNum? = null,
    val commission: XBigNum? = null,
    val netPnl: XBigNum? = null,
    val strategyName: String = "",
    val status: SmartEntryTradeStatus? = null,
    val openOrderCount: Int = 0,
    val netPosition: XBigNum = XBigNum.ZERO,
    val orderAccount: String? = null,
    val stock: Stock? = null,
) {
    /**
     * Maps the result through pnlColumns keyed by the trade's UUID and returns a copy with only
     * the four P&L fields replaced. A trade without a UUID makes the !! throw
     * NullPointerException, while a null result is passed on as is.
     */
    fun withPnl(result: PnlResult?): OpenTradeRowState {
        val columns = pnlColumns(result, trade.getUuid()!!)
        return copy(
            realizedPnl = columns.realized,
            unrealizedPnl = columns.unrealized,
            commission = columns.commission,
            netPnl = columns.net,
        )
    }
}
