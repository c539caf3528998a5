/*
 * Maps upstream states to the short put strike's display price as a cold string flow, wrapping
 * every new collector in SmartEntryOptionsViewLambda622Collector on each collect.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda622Flow(
    private val upstream: Flow<SmartEntryOptionsViewState>
) : Flow<String> {
    override suspend fun collect(
        collector: FlowCollector<String>
    ) {
        upstream.collect(SmartEntryOptionsViewLambda622Collector(collector))
    }
}
