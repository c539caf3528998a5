/*
 * Keeps one trade's pane state and its equity curve in step with profit-and-loss results. On
 * construction it starts coroutines in its own IO scope, supervised under the given parent job, so
 * cancelling that job stops every collector. One result stream for this trade's uuid feeds both
 * the pane state (KPI, position rows, quality hint) and the curve's data source. The system
 * currency is shared as one deduplicated flow by the query and the curve, so a currency change
 * updates both.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.app.plot.equity.EquityCurveController
import com.weldenor.trading.lot.app.plot.equity.EquityCurveSource
import com.weldenor.trading.lot.app.plot.equity.keepEquityCurveUpdated
import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import com.weldenor.trading.lot.app.view.helper.pnlMaskedFlow
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Controller for the pane showing a single trade.
 *
 * P&L is computed by [PnlService]; this controller subscribes to it and feeds
 * the pane state and the equity-curve controller.
 */
internal class TradePaneController(
    val trade: TradeDB,
    parentJob: Job
) : CoroutineScope by CoroutineScope(SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging()) {

    val equityCurveController = EquityCurveController()

    /**
     * Starts from the current currency and the trade's execution count, with empty position lists
     * until a result containing this trade arrives.
     */
    val state: MutableStateFlow<TradePaneState> = MutableStateFlow(
        TradePaneState(
            kpi = TradeKpiState(
                currency = PreConfiguration.state.value.systemCurrency,
                executionCount = trade.getExecutions().size
            ),
            openPositions = emptyList(),
            closedPositions = emptyList()
        )
    )

    init {
        // Mask values reach the curve on their own coroutine, independent of any P&L result.
        launch { pnlMaskedFlow.collect { equityCurveController.setMaskValues(it) } }

        // Eager sharing with the current currency as seed gives subscribers a value at once, and
        // deduplication keeps changes to other configuration fields from re-triggering the query.
        val currencyFlow = PreConfiguration.state.map { it.systemCurrency }
            .distinctUntilChanged()
            .stateIn(this, SharingStarted.Eagerly, PreConfiguration.state.value.systemCurrency)

        val query = PnlQuery(setOf(trade.getUuid()))
        val pnl = with(PnlService) { this@TradePaneController.observe(query, currencyFlow) }

        launch {
            // A result without an entry for this trade is skipped, leaving the previous state
            // shown.
            pnl.collect { result ->
                val t = result.byTrade[trade.getUuid()] ?: return@collect
                // The copy keeps any state fields not replaced here.
                state.update { prev ->
                    prev.copy(
                        kpi = t.toTradeKpi(result.currency),
                        openPositions = t.openPositionRows(),
                        closedPositions = t.closedPositionRows(),
                        quality = PnlQualityHint.of(result.quality)
                    )
                }
            }
        }

        // Example: 3 open positions with 2 unpriced gives 2 < 3, so the curve is usable; with all
        // 3 unpriced it is not, and a missing entry counts as 0 positions.
        keepEquityCurveUpdated(
            equityCurveController,
            combine(currencyFlow, pnl) { currency, result ->
                val openPositionsCount = result.byTrade[trade.getUuid()]?.openPositions?.size ?: 0
                // the curve is only usable once loaded and at least one open position has a price
                EquityCurveSource(
                    query,
                    currency,
                    setOf(trade.getUuid()),
                    result.loaded && openPositionsCount > 0 && result.quality.positionsWithoutPrice < openPositionsCount,
                )
            }
        )
    }
}
