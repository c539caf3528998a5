/*
 * Sends the piShortThreshold1 of each incoming state to the downstream collector, one value per
 * state, with nulls passed on as they are.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class VannaViewLambda15Part1Map1Collector(private val downstream: FlowCollector<Double?>) : FlowCollector<VannaViewState> {
    override suspend fun emit(value: VannaViewState) {
        // Suspends until the downstream emit returns, so a slow consumer holds back the upstream.
        downstream.emit(value.piShortThreshold1)
    }
}
