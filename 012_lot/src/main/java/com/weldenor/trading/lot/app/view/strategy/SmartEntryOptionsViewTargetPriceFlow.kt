/*
 * Derives a nullable target-price flow from view states; each collect re-collects the upstream
 * through SmartEntryOptionsViewTargetPriceCollector, so every upstream state yields one value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewTargetPriceFlow(
    private val flow: Flow<SmartEntryOptionsViewState>
) : Flow<Double?> {

    override suspend fun collect(collector: FlowCollector<Double?>) {
        flow.collect(SmartEntryOptionsViewTargetPriceCollector(collector))
    }
}
