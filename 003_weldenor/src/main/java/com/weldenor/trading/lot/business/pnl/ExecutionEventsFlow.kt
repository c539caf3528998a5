/*
 * Converts a flow of events into a flow of Unit ticks, one tick per source event.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.common.event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExecutionEventsFlow(private val source: Flow<Event>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Each collect call wraps its own collector, so separate collectors never share state.
        source.collect(ExecutionEventsCollector(collector))
    }
}
