/*
 * Forwards each view state's targetPriceLongCall, null included, to the wrapped Double? collector,
 * emitting once per state without filtering repeats.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class Lambda5TargetPriceLongCallCollector(
    private val collector: FlowCollector<Double?>
) : FlowCollector<SmartEntryOptionsViewState> {
    override suspend fun emit(value: SmartEntryOptionsViewState) {
        collector.emit(value.targetPriceLongCall)
    }
}
