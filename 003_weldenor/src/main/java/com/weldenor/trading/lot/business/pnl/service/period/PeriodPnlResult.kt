package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.pnl.service.PnlQuality
import com.weldenor.trading.lot.business.pnl.service.PnlStats
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** PnL for a date window. */
data class PeriodPnlResult(
    val trades: List<PeriodTradePnl>,
    val closedStats: PnlStats,
    val bounds: PnlPeriodBounds,
    val currency: String,
    val asOf: Instant,
    val revision: Long,
    val stale: Boolean = false,
) {
    /** Quality aggregated across every trade, starting from one that carries [stale]. */
    val quality: PnlQuality
        get() = trades.fold(PnlQuality(stale = stale)) { acc, trade -> acc + trade.quality }

    /** Sum of the trade nets; `null` when any trade's net is unknown. */
    val net: XBigNum? get() =
        if (trades.any { it.net == null }) null else trades.fold(XBigNum.ZERO) { acc, trade -> acc + trade.net!! }

    /** Window totals bucketed by strategy (null = no strategy). */
    val byStrategy: Map<Uuid?, PeriodStrategyPnl>
        get() = trades
            .groupBy { it.current.trade.getStrategy()?.uuid }
            .mapValues { (_, group) ->
                val single = copy(trades = group)
                // The copy keeps this result's stale flag, so each group's quality and net follow
                // the same rules as the whole window; a group with one unknown net gets a null net
                // while other groups keep theirs.
                PeriodStrategyPnl(
                    // The name is taken from the group's first trade.
                    group.first().current.trade.getStrategy()?.name,
                    single.net,
                    group.size,
                    single.quality,
                )
            }
}
