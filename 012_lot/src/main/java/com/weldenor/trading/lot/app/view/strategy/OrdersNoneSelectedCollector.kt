/*
 * Emits true downstream when no order in the incoming EgsState is selected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class OrdersNoneSelectedCollector(
   private val downstream: FlowCollector<Boolean>
) : FlowCollector<EgsState> {
   override suspend fun emit(value: EgsState) {
      // An empty orders list also yields true, since none matches nothing.
      downstream.emit(value.orders.none { it.selected })
   }
}
