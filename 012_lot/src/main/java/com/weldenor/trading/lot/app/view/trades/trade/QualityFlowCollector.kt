/*
 * Passes each trade pane state's quality hint to the downstream collector, one emission per state,
 * repeats included.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import kotlinx.coroutines.flow.FlowCollector

class QualityFlowCollector(private val downstream: FlowCollector<PnlQualityHint>) : FlowCollector<TradePaneState> {
    override suspend fun emit(value: TradePaneState) {
        downstream.emit(value.quality)
    }
}
