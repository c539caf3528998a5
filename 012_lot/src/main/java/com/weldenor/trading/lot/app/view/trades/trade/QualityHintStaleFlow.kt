/*
 * Turns a stream of TradePaneState into a stream of PnlQualityHint by passing each state through
 * QualityHintStaleFlowCollector, which emits only the stale part of its quality.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QualityHintStaleFlow(
    private val source: Flow<TradePaneState>
) : Flow<PnlQualityHint> {
    override suspend fun collect(collector: FlowCollector<PnlQualityHint>) {
        // No work happens until collect is called, and each call collects source anew with its own
        // adapter.
        source.collect(
            QualityHintStaleFlowCollector(
                collector
            )
        )
    }

}
