/*
 * Runs a block with a fresh EventCollector and fires the gathered events only after the block
 * returns. If the block throws, they are never fired.
 */
package com.weldenor.trading.lot.business.event

suspend inline fun <T> collectEventsSuspendable(block: suspend EventCollector.() -> T): T {
    return EventCollector().run {
        val result = block()

        fireEvents()

        result
    }
}

inline fun <T> collectEvents(block: EventCollector.() -> T): T {
    return EventCollector().run {
        val result = block()

        fireEvents()

        result
    }
}
