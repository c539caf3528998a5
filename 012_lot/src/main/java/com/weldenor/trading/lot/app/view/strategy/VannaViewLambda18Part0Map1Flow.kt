/*
 * Exposes longContractDisplay as a flow of strings by collecting the upstream through
 * VannaViewLambda18Part0Map1Collector, with no buffering or deduplication.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewLambda18Part0Map1Flow(private val upstream: Flow<VannaViewState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // A fresh collector is built for each collect call, so concurrent collectors share no
        // state.
        upstream.collect(VannaViewLambda18Part0Map1Collector(collector))
    }
}
