package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/** Forwards whether an order can be placed for each emitted [FourDTEState]. */
class FourDTEViewLambda1_7_9Map1Collector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

   override suspend fun emit(value: T) {
      // The unchecked cast throws ClassCastException if upstream emits anything other than a
      // FourDTEState, failing the collection.
      val state = value as FourDTEState
      val canPlaceOrder: Boolean = state.canPlaceOrder
      downstream.emit(canPlaceOrder)
   }
}
