/*
 * Yields each calendar day from start toward end, stopping before end unless inclusive is set; a
 * start after end yields nothing.
 */
package com.weldenor.trading.common

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

internal class DateIterator(
    start: LocalDate,
    private val end: LocalDate,
    private val inclusive: Boolean
) : Iterator<LocalDate> {
    private var current = start
    override fun hasNext(): Boolean = if (inclusive) current <= end else current < end
    override fun next(): LocalDate {
        if (!hasNext()) throw NoSuchElementException()
        // Returns the current day, then advances the cursor one day.
        return current.also { current = current.plus(DatePeriod(days = 1)) }
    }
}
