/*
 * Gates price signals on a close price held in a mutable reference shared with the caller, so each
 * emit sees whatever value that reference holds at the time.
 */
package com.weldenor.trading.lot.business.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Passes on signals only while the last known close lies inside the zone.
class ZoneFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val lastClose: Ref.ObjectRef<Double?>,
    private val zoneRange: ClosedFloatingPointRange<Double>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = (value as PriceSignal)
        val close = lastClose.element
        // A null close blocks every signal, and both ends of the zone are inclusive.
        val inZone = close != null && close in zoneRange
        if (!inZone) MMSStrategy.logger.info { "Last close $close outside zone $zoneRange" }
        if (inZone) downstream.emit(value)
    }
}
