/*
 * Forwards each incoming EgsState's executed flag to the downstream collector, one Boolean per
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ExecutedCollector(
   private val downstream: FlowCollector<Boolean>
) : FlowCollector<EgsState> {
   override suspend fun emit(value: EgsState) {
      downstream.emit(value.executed)
   }
}
