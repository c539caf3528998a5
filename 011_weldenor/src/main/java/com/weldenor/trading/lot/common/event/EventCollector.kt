/*
 * Buffers events and fires them through EventManager afterwards.
 */
package com.weldenor.trading.lot.common.event

/**
 * Collect events and than fire them.
 */
class EventCollector {

    private val events: MutableList<Event> = mutableListOf()

    fun event(event: Event) {
        events.add(event)
    }

    fun fireEvents() {
        // One event fires unwrapped; [a, b, a] fires CombinedEvent([a, b]) by equals; an empty
        // list fires nothing.
        if (events.size == 1) {
            EventManager.fireEvent(events.first())
        } else if (events.size > 1) {
            EventManager.fireEvent(CombinedEvent(events.distinct()))
        }
    }
}
