/*
 * Presents an untyped upstream flow as a Flow<XBigNum>. Each collect call starts a new collection
 * of upstream and passes it a FibonacciViewSpecialInlinedMap2Collector built around the caller's
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class FibonacciViewSpecialInlinedMap2(private val upstream: Flow<*>) : Flow<XBigNum> {
   override suspend fun collect(collector: FlowCollector<XBigNum>) {
      upstream.collect(FibonacciViewSpecialInlinedMap2Collector<Any?>(collector))
   }
}
