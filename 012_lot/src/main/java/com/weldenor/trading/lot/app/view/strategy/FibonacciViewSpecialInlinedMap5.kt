/*
 * Presents an untyped upstream flow of Market? values as a Flow<Boolean> through
 * FibonacciViewSpecialInlinedMap5Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class FibonacciViewSpecialInlinedMap5(private val upstream: Flow<*>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      upstream.collect(FibonacciViewSpecialInlinedMap5Collector<Any?>(collector))
   }
}
