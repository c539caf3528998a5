/*
 * Bundles several events so subscribers receive them as one delivery.
 */
package com.weldenor.trading.lot.business.event

class CombinedEvent(val events: List<Event>) : Event
