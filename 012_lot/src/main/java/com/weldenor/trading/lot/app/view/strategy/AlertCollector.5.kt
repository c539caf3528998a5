package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each emitted [StrategyAlert] as a [RejectedOrderAlert] on the JavaFX thread.
 */
internal object AlertCollector : FlowCollector<StrategyAlert> {
    override suspend fun emit(value: StrategyAlert) {
        // Each alert waits for its dialog to close before the next value is taken, so dialogs
        // appear one at a time.
        fx { RejectedOrderAlert(value).show() }
    }
}
