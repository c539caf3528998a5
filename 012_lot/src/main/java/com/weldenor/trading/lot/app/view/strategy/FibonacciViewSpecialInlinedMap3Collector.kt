/*
 * Maps each LotTextFieldState to its convertedValue and emits that to the wrapped collector, one
 * emission per input, in arrival order.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class FibonacciViewSpecialInlinedMap3Collector<T>(private val downstream: FlowCollector<*>) :
   FlowCollector<LotTextFieldState> {
   override suspend fun emit(value: LotTextFieldState) {
      (downstream as FlowCollector<Any?>).emit(value.convertedValue)
   }
}
