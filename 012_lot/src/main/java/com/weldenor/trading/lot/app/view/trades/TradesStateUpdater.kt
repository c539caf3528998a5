/*
 * Applies each mapped result triple to the controller's pane state, setting trade rows, currency,
 * KPIs and status.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.pnl.service.PnlResult

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TradesStateUpdater(
    private val controller: TradesPaneController,
) : FlowCollector<Triple<PnlResult, List<TradeItemState>, KpiState>> {
    override suspend fun emit(value: Triple<PnlResult, List<TradeItemState>, KpiState>) {
        val (result, rows, kpi) = value
        // update retries if another writer changes the state meanwhile, so all four fields change
        // together and the other fields, such as tradeFilter, are kept.
        controller.state.update {
            it.copy(
                trades = it.trades.copy(trades = rows),
                currency = result.currency,
                kpi = kpi,
                status = result.toStatus(),
            )
        }
    }
}
