/*
 * Presents an untyped upstream flow as a Flow<Int>, collected through
 * FibonacciViewSpecialInlinedMap4Collector on every collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class FibonacciViewSpecialInlinedMap4(private val upstream: Flow<*>) : Flow<Int> {
   override suspend fun collect(collector: FlowCollector<Int>) {
      upstream.collect(FibonacciViewSpecialInlinedMap4Collector<Any?>(collector))
   }
}
