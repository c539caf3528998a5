/*
 * Reduces each trades pane state to just its status quality hint for the wrapped collector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import kotlinx.coroutines.flow.FlowCollector

class QualityCollector(val collector: FlowCollector<PnlQualityHint>):
    FlowCollector<TradesPaneState> {

    override suspend fun emit(value: TradesPaneState) {
        // Consecutive equal hints are still forwarded, once per incoming state.
        collector.emit(value.status.quality)
    }
}
