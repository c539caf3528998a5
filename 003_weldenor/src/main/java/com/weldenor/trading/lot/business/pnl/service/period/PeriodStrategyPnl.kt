package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.pnl.service.PnlQuality

/**
 * One bucket of PeriodPnlResult.byStrategy; tradeCount is never zero, since groupBy makes no empty
 * groups.
 */
data class PeriodStrategyPnl(
    val name: String?,
    /** Null when any trade in the strategy group has an unknown net. */
    val net: XBigNum?,
    val tradeCount: Int,
    val quality: PnlQuality,
)
