/*
 * Maps an EgsState flow to a flag that is true while no order is selected, wrapping each collector
 * in OrdersNoneSelectedCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OrdersNoneSelectedFlow(
   private val source: Flow<EgsState>
) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) =
      source.collect(OrdersNoneSelectedCollector(collector))
}
