/*
 * Filters an event stream, forwarding to the wrapped downstream collector only execution create,
 * update and delete events and silently dropping all others.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.business.event.ExecutionCreated
import com.weldenor.trading.lot.business.event.ExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.ExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.Event
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that only passes ExecutionCreated, ExecutionUpdatedEvent and
 * ExecutionDeletedEvent to downstream; others ignored.
 */
class ExecutionEventsFilterCollector(
    private val downstream: FlowCollector<Event>
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        // The checks are on runtime type, so subclasses of these three types also pass; any other
        // event returns without reaching downstream.
        if (value is ExecutionCreated ||
            value is ExecutionUpdatedEvent ||
            value is ExecutionDeletedEvent
        ) {
            downstream.emit(value)
        }
    }
}
