/*
 * Turns each incoming event into a bare Unit signal for the downstream collector and discards the
 * event's contents.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.common.event.Event
import kotlinx.coroutines.flow.FlowCollector

class ExecutionEventsCollector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) = downstream.emit(Unit)
}
