/*
 * Turns a flow of view states into a flow of nullable durations; each collect re-collects the
 * upstream through SmartEntryOptionsViewDurationCollector, which wraps the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewDurationFlow(
    private val flow: Flow<SmartEntryOptionsViewState>
) : Flow<Duration?> {

    override suspend fun collect(collector: FlowCollector<Duration?>) {
        flow.collect(SmartEntryOptionsViewDurationCollector(collector))
    }
}
