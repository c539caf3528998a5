package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.business.entity.StrategyDB

/**
 * Aggregate PnL for one strategy (or the unassigned bucket).
 *
 * [strategy] is null for the unassigned row. [tradeCount] is the number of trades counted into
 * [figures].
 */
data class StrategyPnl(
    val strategy: StrategyDB?,
    val figures: PnlFigures,
    val tradeCount: Int,
)
