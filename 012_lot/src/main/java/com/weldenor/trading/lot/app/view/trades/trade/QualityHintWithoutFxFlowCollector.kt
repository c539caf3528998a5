/*
 * Adapts a downstream PnlQualityHint collector so it can sit on a TradePaneState stream, emitting
 * quality.withoutFx() for each value in arrival order.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import kotlinx.coroutines.flow.FlowCollector

class QualityHintWithoutFxFlowCollector<T>(
    private val collector: FlowCollector<PnlQualityHint>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // If a value is not a TradePaneState, including null, the cast throws and nothing is
        // emitted for it.
        collector.emit((value as TradePaneState).let {
            it.quality.withoutFx()
        })
    }

}
