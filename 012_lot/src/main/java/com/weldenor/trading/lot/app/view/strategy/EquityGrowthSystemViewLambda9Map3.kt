/*
 * Maps each TitanState from upstream to its scaleFactor, a LotTextFieldState<Double>, lazily.
 * Collect wraps the downstream collector so each upstream emission is forwarded as one field
 * state, in upstream order.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Collect-time transform wrapper around [Flow]. */
class EquityGrowthSystemViewLambda9Map3(
    private val upstream: Flow<TitanState>
): Flow<LotTextFieldState<Double>>  {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Double>>) {
        upstream.collect(Collector(collector))
    }

    class Collector<T>(
        private val downstream: FlowCollector<LotTextFieldState<Double>>
    ): FlowCollector<T>  {
        override suspend fun emit(value: T) {
            // When used from collect, T is TitanState, so this cast matches every upstream value.
            // A value of another type would throw ClassCastException.
            val refine = value as TitanState
            downstream.emit(refine.scaleFactor)
        }
    }
}
