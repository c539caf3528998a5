/*
 * Exposes piShortThreshold3 as a flow by collecting the upstream through
 * VannaViewLambda15Part1Map3Collector, with no buffering, filtering or deduplication.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewLambda15Part1Map3Flow(private val upstream: Flow<VannaViewState>) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        // A fresh collector is built for each collect call, so concurrent collectors share no
        // state.
        upstream.collect(VannaViewLambda15Part1Map3Collector(collector))
    }
}
