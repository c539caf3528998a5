/*
 * Wraps several events so they travel as one emitted event.
 */
package com.weldenor.trading.lot.common.event

class CombinedEvent(val events: List<Event>) : Event
