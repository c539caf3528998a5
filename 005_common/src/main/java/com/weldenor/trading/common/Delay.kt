/*
 * Suspends the caller until the current moment falls inside one of a weekly set of allowed
 * intervals in the given time zone. It returns at once if an entry for today contains now.
 * Otherwise it turns every entry into a day offset from today, picks the earliest, and waits until
 * that day's start time.
 */
package com.weldenor.trading.common

import kotlin.time.Duration.Companion.days
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toInstant

suspend fun delayToValidRange(allowed: Array<Pair<DayOfWeek, LocalTimeInterval>>, timezone: TimeZone) {
    require(allowed.isNotEmpty()) { "must not be empty" }
    val now = now()
    val today = now.toLocalDate(timezone)
    val todays = allowed.filter { it.first == today.dayOfWeek }
    // Example: on Wednesday (iso 3), a Friday (5) entry maps to (5 - 3 + 7) % 7 = 2 days ahead,
    // and a Monday (1) entry maps to 5.
    if (todays.none { it.second.contains(now, today, timezone) }) {
        // days from today until each allowed weekday; today's interval that already ended moves to next week
        val shifted = allowed
            .map { it.first.isoDayNumber to it.second }
            .map { (((it.first - today.dayOfWeek.isoDayNumber) + 7) % 7 to it.second) }
            .map { if (it.first == 0 && it.second.endExclusive != LocalTime(0, 0) &&
                it.second.endExclusive < now.toLocalTime(timezone))
                // An end of 00:00 marks an interval that runs to midnight, so it is never pushed a
                // week; an interval today that has not yet begun keeps offset 0.
                7 + it.first to it.second
            else it }
        // earliest day first, then earliest start time
        val first = shifted.sortedWith(compareBy({ it.first }, { it.second.start })).first()
        @Suppress("NAME_SHADOWING")
        val now = now + first.first.days
        return delayTo(now.toLocalDate(timezone).atTime(first.second.start).toInstant(timezone))
    }
}

suspend fun delayToMarketOpen() {
    delayToValidRange(arrayOf(
        DayOfWeek.SUNDAY to LocalTimeInterval(LocalTime(18, 0), LocalTime(0, 0)),
        DayOfWeek.MONDAY to LocalTimeInterval(LocalTime(0, 0), LocalTime(0, 0)),
        DayOfWeek.TUESDAY to LocalTimeInterval(LocalTime(0, 0), LocalTime(0, 0)),
        DayOfWeek.WEDNESDAY to LocalTimeInterval(LocalTime(0, 0), LocalTime(0, 0)),
        DayOfWeek.THURSDAY to LocalTimeInterval(LocalTime(0, 0), LocalTime(0, 0)),
        DayOfWeek.FRIDAY to LocalTimeInterval(LocalTime(0, 17), LocalTime(17, 0)),
        ), newYorkTimezone)
}
