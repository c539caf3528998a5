/*
 * Turns a state flow into a Boolean flow that is true while disconnected, by wrapping each
 * downstream collector in SpecialMapCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream state to `!connected` through [SpecialMapCollector]. */
internal class SpecialMapFlow(
    private val upstream: Flow<SmartEntryOptionsViewState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SpecialMapCollector(collector))
    }
}
