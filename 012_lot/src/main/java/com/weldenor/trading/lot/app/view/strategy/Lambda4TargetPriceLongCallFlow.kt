/*
 * Exposes a view-state flow as its targetPriceLongCall values, paired with
 * Lambda5TargetPriceLongCallCollector, which pulls that field from each state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class Lambda4TargetPriceLongCallFlow(
    private val flow: Flow<SmartEntryOptionsViewState>
) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        flow.collect(Lambda5TargetPriceLongCallCollector(collector))
    }
}
