/*
 * A process-wide hub that broadcasts fired events to the collectors active at that moment. With no
 * collector, an event is lost.
 */
package com.weldenor.trading.lot.business.event

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

object EventManager {

    val events = MutableSharedFlow<Event>(extraBufferCapacity = Int.MAX_VALUE, onBufferOverflow = BufferOverflow.SUSPEND)

    fun fireEvent(event: Event) {
        // tryEmit never suspends, and the near-unbounded buffer keeps it from refusing events.
        events.tryEmit(event)
    }
}
