/*
 * Logs and drops stale price signals, and forwards only recent ones to the wrapped downstream
 * collector.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now

import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Duration.Companion.seconds

// Passes on only signals stamped within the last 15 seconds.
class FreshnessFilterCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = (value as PriceSignal)
        // The comparison is strict, so a signal exactly 15 seconds old counts as stale; now() is
        // read anew for each signal.
        val fresh = it.timestamp > now() - 15.seconds
        if (!fresh) MMSStrategy.logger.info { "Ignoring stale signal $it" }
        if (fresh) downstream.emit(value)
    }
}
