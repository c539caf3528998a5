/*
 * Yields instants from start in steps of duration while before end, and also end itself when
 * inclusive is set.
 */
package com.weldenor.trading.common

import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
internal class InstantIterator(
    start: Instant,
    private val end: Instant,
    private val inclusive: Boolean,
    private val duration: Duration
) : Iterator<Instant> {

    private var current: Instant = start

    override fun hasNext(): Boolean = current < end || (current == end && inclusive)

    override fun next(): Instant {
        if (!hasNext()) throw NoSuchElementException()

        val value = current
        // The step is taken before returning, so the following hasNext judges the next instant.
        current = current.plus(duration)

        return value
    }
}
