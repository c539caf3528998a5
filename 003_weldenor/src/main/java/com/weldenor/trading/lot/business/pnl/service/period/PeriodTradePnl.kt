package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.pnl.service.PnlQuality
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import kotlin.time.Instant

/**
 * A trade's resolved value within a query. [net] is `null` when the trade's exit figures are
 * unknown; any such trade makes [PeriodPnlResult.net] `null`.
 */
data class PeriodTradePnl(
    val current: TradePnl,
    val net: XBigNum?,
    val quality: PnlQuality,
) {
    /** Open unless the trade is ARCHIVED with no open lot left. */
    val isOpen: Boolean get() = current.trade.getState() != TradeState.ARCHIVED || current.lots.any { it.isOpen }

    /** Earliest lot entry for an open trade; latest lot exit for a closed one. */
    val occurredAt: Instant
        get() = if (isOpen) current.lots.minOf { it.entryTimestamp }
        else current.lots.maxOf { it.exitTimestamp!! }
}
