/*
 * Runs a block with a fresh EventCollector receiver, fires its gathered events, then returns the
 * block's result.
 */
@file:JvmName("EventManagerKt")

package com.weldenor.trading.lot.common.event

suspend fun <T> collectEventsSuspendable(block: suspend EventCollector.() -> T): T {
    val collector = EventCollector()
    val result: T = block(collector)
    // Not reached when the block throws.
    collector.fireEvents()

    return result
}

fun <T> collectEvents(block: EventCollector.() -> T): T {
    val collector = EventCollector()
    val result: T = block(collector)
    collector.fireEvents()

    return result
}
