package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class FibonacciViewSpecialInlinedMap5Collector<T>(private val downstream: FlowCollector<*>) :
   FlowCollector<Market?> {
   /**
    * Null and unhealthy markets both map to true, so downstream cannot tell a missing market from
    * an unhealthy one.
    */
   override suspend fun emit(value: Market?) {
      // true when there is no market or it is not healthy
      (downstream as FlowCollector<Any?>).emit(value == null || !value.healthy)
   }
}
