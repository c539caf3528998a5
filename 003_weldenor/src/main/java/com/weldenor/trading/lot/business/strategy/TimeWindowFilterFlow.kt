/*
 * Applies the New York time-window filter to an upstream price-signal flow; each collect call
 * builds a fresh TimeWindowFilterCollector with the same bounds.
 */
package com.weldenor.trading.lot.business.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

class TimeWindowFilterFlow(
    private val upstream: Flow<PriceSignal>,
    private val startTime: LocalTime,
    private val endTime: LocalTime,
) : Flow<PriceSignal> {
    override suspend fun collect(collector: FlowCollector<PriceSignal>) =
        upstream.collect(TimeWindowFilterCollector(collector, startTime, endTime))
}
