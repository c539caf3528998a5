/*
 * Exposes only the long call preview parts of a view state stream, with one list per state, in the
 * source's order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda5PreviewFlow(
    private val source: Flow<SmartEntryOptionsViewState>
) : Flow<List<SmartEntryOptionsViewState.PreviewPart>> {

    override suspend fun collect(collector: FlowCollector<List<SmartEntryOptionsViewState.PreviewPart>>) {
        // Suspends until the source completes, and any exception or cancellation from the source
        // or downstream propagates through this call.
        source.collect(SmartEntryOptionsViewLambda5PreviewCollector(collector))
    }
}
