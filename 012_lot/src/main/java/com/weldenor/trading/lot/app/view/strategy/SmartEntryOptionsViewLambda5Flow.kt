/*
 * Turns a stream of view states into a stream of nullable doubles by handing each state to a
 * per-collection adapter.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda5Flow(
    private val source: Flow<SmartEntryOptionsViewState>
) : Flow<Double?> {

    override suspend fun collect(collector: FlowCollector<Double?>) {
        // Each collect call subscribes to the source again and wraps the caller's collector, so
        // collections share no state.
        source.collect(SmartEntryOptionsViewLambda5Collector(collector))
    }
}
