/*
 * Global event bus: fireEvent emits into a shared flow that subscribers collect.
 */
package com.weldenor.trading.lot.common.event

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

object EventManager {

    /**
     * Replay is zero, so events fired without subscribers are lost.
     */
    private val _events = MutableSharedFlow<Event>(
        extraBufferCapacity = Int.MAX_VALUE,
        onBufferOverflow = BufferOverflow.SUSPEND
    )

    val events: MutableSharedFlow<Event>
        get() = _events

    fun fireEvent(event: Event) {
        _events.tryEmit(event)
    }
}
