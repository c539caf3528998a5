/*
 * Buffers the events raised during one unit of work and publishes them together at the end.
 */
package com.weldenor.trading.lot.business.event

class EventCollector {

    private val events = mutableListOf<Event>()

    fun event(event: Event) {
        events.add(event)
    }

    fun fireEvents() {
        if (events.size == 1) {
            EventManager.fireEvent(events.first())
        } else if (events.size > 1) {
            // distinct drops equal duplicates, but a list reduced to one item is still wrapped.
            EventManager.fireEvent(CombinedEvent(events.distinct()))
        }
    }
}
