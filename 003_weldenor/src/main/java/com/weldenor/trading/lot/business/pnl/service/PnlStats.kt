package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.business.conversion.Money

/**
 * Statistics over per-trade P&L figures: how many trades won/lost and what an average
 * win/loss is worth.
 */
data class PnlStats(
    /** Trades contributing to these statistics. */
    val tradeCount: Int,
    /** Winning trades. */
    val winners: Int,
    /** Losing trades. */
    val losers: Int,
    /** Trades that could not be rated. */
    val unratedCount: Int,
    /** Share of winning trades; null when not available. */
    val winRate: Double?,
    /** Mean P&L over winning trades; null when not available. */
    val avgWin: Money?,
    /** Mean P&L over losing trades; null when not available. */
    val avgLoss: Money?,
) {
    /** Trades that could be rated. */
    val ratedCount: Int get() = tradeCount - unratedCount

    /**
     * EMPTY has no trades, so all three rates and averages are null rather than zero, because
     * dividing by zero winners or losers gives no meaningful value.
     */
    companion object {
        /** The statistics of an empty book. */
        val EMPTY: PnlStats = PnlStats(0, 0, 0, 0, null, null, null)
    }
}
