/*
 * Derives a flow of quality hints from a trades pane state flow, mapping each state to its status
 * quality.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QualityFlow(val source: Flow<TradesPaneState>): Flow<PnlQualityHint> {
    override suspend fun collect(collector: FlowCollector<PnlQualityHint>) {
        // Nothing runs until collection starts, and each collector gets its own collection of the
        // source.
        source.collect(collector = QualityCollector(collector))
    }
}
