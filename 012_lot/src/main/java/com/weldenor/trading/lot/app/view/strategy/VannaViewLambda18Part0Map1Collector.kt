/*
 * Sends the longContractDisplay text of each incoming state to the downstream collector, one
 * string per state, repeats included.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class VannaViewLambda18Part0Map1Collector(private val downstream: FlowCollector<String>) : FlowCollector<VannaViewState> {
    override suspend fun emit(value: VannaViewState) {
        // Suspends until the downstream emit returns, so a slow consumer holds back the upstream.
        downstream.emit(value.longContractDisplay)
    }
}
