/*
 * Maps a VannaViewState flow to a Double flow by collecting the upstream through a
 * VannaViewLambda15Part0Map3Collector wrapped around the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewLambda15Part0Map3Flow(private val upstream: Flow<VannaViewState>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        // Each collect call starts its own collection of the upstream and builds a fresh wrapper,
        // so no state is shared between collectors.
        upstream.collect(VannaViewLambda15Part0Map3Collector(collector))
    }
}
