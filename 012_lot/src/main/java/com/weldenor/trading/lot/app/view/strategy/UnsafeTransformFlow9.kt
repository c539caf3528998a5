/*
 * Exposes a view-state flow as a Boolean flow, and each collect runs the source once through
 * TradingAvailableCollector9.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnsafeTransformFlow9(private val flow: Flow<ZeroDTEClosingPutViewState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(TradingAvailableCollector9(collector))
    }
}
