/*
 * Turns each FourDTEState from an untyped upstream flow into its nullable StrategyMessage, which
 * it passes on to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the current [StrategyMessage] of each emitted [FourDTEState]. */
class FourDTEViewLambda1_8Map1Collector<T>(private val downstream: FlowCollector<StrategyMessage?>) : FlowCollector<T> {

   override suspend fun emit(value: T) {
      // Any element that is not a FourDTEState throws ClassCastException here, which ends the
      // collection.
      val state = value as FourDTEState
      val message: StrategyMessage? = state.message
      // A null message is still emitted, not skipped.
      downstream.emit(message)
   }
}
