/*
 * Maps each TitanState from upstream to its source, lazily: nothing runs until collect wraps the
 * downstream collector. After that, every upstream value yields exactly one TitanSource emission.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Collect-time transform wrapper around [Flow]. */
class EquityGrowthSystemViewLambda9Map2(
    private val upstream: Flow<TitanState>
): Flow<TitanSource>  {
    override suspend fun collect(collector: FlowCollector<TitanSource>) {
        upstream.collect(Collector(collector))
    }

    class Collector<T>(
        private val downstream: FlowCollector<TitanSource>
    ): FlowCollector<T>  {
        override suspend fun emit(value: T) {
            // When used from collect, T is TitanState, so this cast matches every upstream value.
            val refine = value as TitanState
            downstream.emit(refine.source)
        }
    }
}
