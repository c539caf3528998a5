/*
 * Maps each TitanState from upstream to its accountId, lazily: nothing runs until collect wraps
 * the downstream collector, which then emits one string per upstream value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Collect-time transform wrapper around [Flow]. */
class EquityGrowthSystemViewLambda9Map0(
    private val upstream: Flow<TitanState>
): Flow<String>  {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The wrapping collector is created for each collect call.
        upstream.collect(Collector(collector))
    }

    class Collector<T>(
        private val downstream: FlowCollector<String>
    ): FlowCollector<T>  {
        override suspend fun emit(value: T) {
            val refine = value as TitanState
            downstream.emit(refine.accountId)
        }
    }
}
