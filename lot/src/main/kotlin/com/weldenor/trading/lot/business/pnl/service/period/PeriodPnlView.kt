package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.pnl.lots.FxLookup
import com.weldenor.trading.lot.business.pnl.service.PnlEngine
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.PnlStats
import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveEngine
import kotlin.uuid.Uuid

/**
 * The period view of a full P&L result: each trade's net since the period start (its current net
 * minus its [baseline] value at the start; unknown when either is unknown) and the win/loss
 * statistics of the trades closed in the period. [closedStats] from an earlier view of the same
 * selection is reused, since closed trades do not change with prices.
 */
internal fun periodPnlView(
    pnl: PnlResult,
    bounds: PnlPeriodBounds,
    currency: String,
    revisions: PeriodPnlEngine.Revisions,
    @Suppress("UNUSED_PARAMETER") fx: FxLookup,
    closedStats: PnlStats?,
    baseline: () -> Map<Uuid, EquityCurveEngine.BoundaryValue>,
): PeriodPnlResult {
    // A null period start means the view covers everything: every closed archived trade counts
    // toward the statistics.
    val start = bounds.start
    // Only archived trades whose lots are all closed count. The isNotEmpty check comes first
    // because maxOf throws on a trade with no lots. A trade counts when its last exit is at or
    // after the start.
    val stats = closedStats ?: PnlEngine.statistics(
        pnl.byTrade.values.filter { trade ->
            trade.trade.getState() == TradeState.ARCHIVED && trade.lots.isNotEmpty() &&
                trade.lots.none { it.isOpen } &&
                (start == null || trade.lots.maxOf { it.exitTimestamp!! } >= start)
        },
        currency,
    )
    // The baseline is read once, and only after the statistics, so a reused closedStats never
    // waits on it.
    val before = baseline()
    val trades = pnl.byTrade.map { (uuid, trade) ->
        val b = before[uuid]
        val current = trade.figures.net.system?.value
        // Example: current 120 and baseline 50 give 70. With no baseline entry the whole current
        // net counts (120). A baseline entry whose net is unknown makes the result unknown, not
        // 120.
        val net = if (current == null || (b != null && b.net == null)) null else current - (b?.net ?: XBigNum.ZERO)
        // With a baseline the trade's quality is combined with the baseline's quality, so an
        // unreliable start value marks the period figure too.
        PeriodTradePnl(trade, net, b?.let { trade.quality + it.quality } ?: trade.quality)
    }
    return PeriodPnlResult(trades, stats, bounds, currency, pnl.timestamp, revisions.sequence)
}
