/*
 * Exposes each upstream state's short put option symbol as a cold string flow; every collect runs
 * upstream again through a fresh SmartEntryOptionsViewLambda620Collector, emitting empty when
 * absent.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda620Flow(
    private val upstream: Flow<SmartEntryOptionsViewState>
) : Flow<String> {
    override suspend fun collect(
        collector: FlowCollector<String>
    ) {
        upstream.collect(SmartEntryOptionsViewLambda620Collector(collector))
    }
}
