package com.weldenor.trading.lot.business.pnl.service

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Result of a P&L calculation.
 *
 * @property byTrade P&L for each individual trade.
 * @property aggregate Sum across all requested trades.
 * @property stats Wins/losses/average gain-loss derived from the per-trade figures.
 * @property byStrategy Per-strategy breakdown.
 * @property quality Measures of how complete this result is.
 * @property currency Currency used for aggregation.
 * @property timestamp Time when calculated.
 * @property loaded False only for the placeholder produced by [empty].
 * @property dataRevision Revision of the data this result was calculated from.
 */
data class PnlResult(
    val byTrade: Map<Uuid, TradePnl>,
    val aggregate: PnlFigures,
    val stats: PnlStats,
    val byStrategy: Map<Uuid?, StrategyPnl>,
    val quality: PnlQuality,
    val currency: String,
    val timestamp: Instant,
    val loaded: Boolean = true,
    val dataRevision: String = "",
) {
    /**
     * Produces the placeholder shown before any calculation has run. Readers tell it apart from a
     * real zero result by loaded being false, not by the empty maps.
     */
    companion object {
        /**
         * The timestamp is DISTANT_PAST so any real result compares as newer, and dataRevision
         * stays empty because no data was read.
         */
        fun empty(currency: String): PnlResult = PnlResult(
            byTrade = emptyMap(),
            aggregate = PnlFigures.zero(currency),
            stats = PnlStats.EMPTY,
            byStrategy = emptyMap(),
            quality = PnlQuality.EMPTY,
            currency = currency,
            timestamp = Instant.DISTANT_PAST,
            loaded = false
        )
    }
}
