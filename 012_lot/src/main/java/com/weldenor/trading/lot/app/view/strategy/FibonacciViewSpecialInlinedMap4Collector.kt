/*
 * Maps each LotTextFieldState to its convertedValue and emits it downstream, where an Int is
 * expected.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class FibonacciViewSpecialInlinedMap4Collector<T>(private val downstream: FlowCollector<*>) :
   FlowCollector<LotTextFieldState> {
   override suspend fun emit(value: LotTextFieldState) {
      (downstream as FlowCollector<Any?>).emit(value.convertedValue)
   }
}
