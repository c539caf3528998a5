/*
 * Narrows a flow of trade pane states to their PnL quality hints by wrapping each downstream
 * collector, giving one hint per upstream state.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QualityFlow(private val source: Flow<TradePaneState>) : Flow<PnlQualityHint> {
    override suspend fun collect(collector: FlowCollector<PnlQualityHint>) {
        source.collect(QualityFlowCollector(collector))
    }
}
