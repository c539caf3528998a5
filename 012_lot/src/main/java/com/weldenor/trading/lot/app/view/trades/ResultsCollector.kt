/*
 * Writes each emitted result into the controller's results value, replacing the previous one so
 * only the latest remains.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.pnl.service.PnlResult

import kotlinx.coroutines.flow.FlowCollector

internal class ResultsCollector(
    private val controller: TradesPaneController,
) : FlowCollector<PnlResult>{
    override suspend fun emit(value: PnlResult) {
        controller.results.value = value
    }
}
