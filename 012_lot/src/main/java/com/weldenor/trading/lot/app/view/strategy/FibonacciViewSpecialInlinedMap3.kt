/*
 * Presents an untyped upstream flow as a Flow<XBigNum>. Each collect call collects upstream
 * through a FibonacciViewSpecialInlinedMap3Collector, which passes on every element's
 * convertedValue.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class FibonacciViewSpecialInlinedMap3(private val upstream: Flow<*>) : Flow<XBigNum> {
   override suspend fun collect(collector: FlowCollector<XBigNum>) {
      // Upstream must emit LotTextFieldState items, since that is the collector's element type,
      // but the star-projected Flow hides this from the compiler.
      upstream.collect(FibonacciViewSpecialInlinedMap3Collector<Any?>(collector))
   }
}
