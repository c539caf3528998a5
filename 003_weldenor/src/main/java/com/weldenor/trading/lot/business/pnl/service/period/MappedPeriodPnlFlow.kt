/*
 * Turns each full P&L result from upstream into a period P&L result, made relative to a per-trade
 * baseline taken at the period boundary. Results are dropped when the engine no longer considers
 * the symbol selection and data version current. Closed-trade statistics are computed on the first
 * accepted result and cached in the shared reference. Each accepted result is emitted with the
 * current revision sequence.
 */
package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.pnl.service.PnlEngine
import com.weldenor.trading.lot.business.pnl.service.PnlQuality
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.PnlStats
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveEngine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * closedStats is a shared mutable reference, so statistics cached by one collection stay visible
 * to the caller and to any later collection that uses the same Ref.
 */
internal class MappedPeriodPnlFlow(
    private val upstream: Flow<PnlResult>,
    private val closedStats: Ref.ObjectRef<PnlStats?>,
    private val cur: String,
    private val bounds: PnlPeriodBounds,
    private val revisions: PeriodPnlEngine.Revisions,
    private val engine: PeriodPnlEngine,
    private val selectedSymbols: Set<String?>,
    private val version: PeriodPnlEngine.DataVersion,
    private val baseline: Map<String?, EquityCurveEngine.BoundaryValue?>
) : Flow<PeriodPnlResult> {
    override suspend fun collect(collector: FlowCollector<PeriodPnlResult>) {
        // The currency check runs before anything else, so a stale result neither emits nor fills
        // the cached statistics.
        upstream.collect { full ->
            if (!engine.isCurrent(selectedSymbols, version)) return@collect
            // Stats of fully closed, archived trades are computed once and reused for later values.
            if (closedStats.element == null) closedStats.element =
                PnlEngine.statistics(full.byTrade.values.filter { it.trade.state == TradeState.ARCHIVED && it.lots.isNotEmpty() && it.lots.none { lot -> lot.isOpen } && (bounds.start == null || it.lots.maxOf { lot -> lot.exitTimestamp!! } >= bounds.start!!) },
                    cur
                )
            // Net example: a current net of 150 with a baseline net of 100 gives 50. With no
            // baseline the period net is 150. A baseline whose net is null gives null.
            val trades = full.byTrade.values.map { trade ->
                val b = baseline[trade.trade.uuid]
                // Period net is the current net minus the baseline net; unknown when the baseline has no net.
                val net = trade.figures.net.system?.value?.takeIf { b == null || b.net != null }
                    ?.let { value -> value - (b?.net ?: XBigNum.ZERO) }
                // Missing-price and missing-FX counts are sizes of set unions, so an entry in both
                // the trade and the baseline counts once. Stale days are reset to zero, and
                // carried-forward days come from the baseline.
                PeriodTradePnl(
                    trade = trade,
                    periodNet = net,
                    quality = trade.quality.copy(priceMissing = (trade.missingPricePositions + (b?.missingPricePositions
                        ?: emptySet())).size,
                        fxMissing = (trade.missingFxLots + (b?.missingFxLots ?: emptySet())).size,
                        staleDays = 0,
                        carriedForwardDays = b?.quality?.carriedForwardDays ?: 0
                    )
                )
            }
            // The revision sequence is read at emit time, not at construction.
            collector.emit(
                PeriodPnlResult(
                    trades,
                    closedStats.element!!,
                    bounds,
                    cur,
                    full.timestamp,
                    revisions.sequence
                )
            )
        }
    }
}
