/*
 * Turns a stream of TradePaneState into a stream of PnlQualityHint by passing each state through
 * QualityHintWithoutFxFlowCollector, which emits quality.withoutFx() for each state.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QualityHintWithoutFxFlow(
    private val source: Flow<TradePaneState>
) : Flow<PnlQualityHint> {
    override suspend fun collect(collector: FlowCollector<PnlQualityHint>) {
        // No work happens until collect is called, and each call collects source anew with its own
        // adapter.
        source.collect(
            QualityHintWithoutFxFlowCollector(
                collector
            )
        )
    }

}
