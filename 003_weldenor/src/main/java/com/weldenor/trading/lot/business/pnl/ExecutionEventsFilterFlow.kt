package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.common.event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that passes only execution events from the upstream flow.
 */
class ExecutionEventsFilterFlow(
    private val upstream: Flow<Event>
) : Flow<Event> {
    /**
     * Filtering happens lazily on each collection, and upstream cancellation and errors pass
     * through unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Event>) {
        upstream.collect(ExecutionEventsFilterCollector(collector))
    }
}
