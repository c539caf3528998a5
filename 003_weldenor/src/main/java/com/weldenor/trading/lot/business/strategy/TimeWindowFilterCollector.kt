/*
 * Acts as the per-collection gate behind TimeWindowFilterFlow, checking each price signal against
 * a fixed local-time window and logging each rejection.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toLocalTime

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

// Passes on only signals whose New York local time lies within [startTime, endTime].
class TimeWindowFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val startTime: LocalTime,
    private val endTime: LocalTime,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = (value as PriceSignal)
        val local = it.timestamp.toLocalTime(newYorkTimezone)
        // Both ends are inclusive and the range does not wrap past midnight, so a window such as
        // 22:00..02:00 is empty and rejects every signal.
        val inWindow = local in startTime..endTime
        if (!inWindow) MMSStrategy.logger.info { "Signal outside trading window $startTime..$endTime" }
        if (inWindow) downstream.emit(value)
    }
}
