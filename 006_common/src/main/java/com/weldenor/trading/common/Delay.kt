/*
 * Suspends until now falls inside one of the allowed weekday windows and returns at once if it
 * already does. delayToMarketOpen supplies a fixed weekly set of windows in the New York timezone.
 * Today's windows are tested with LocalTimeInterval.contains. If none matches, the nearest
 * upcoming window start is computed and passed to delayTo.
 */
package com.weldenor.trading.common

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toInstant

suspend fun delayToValidRange(allowed: Array<Pair<DayOfWeek, LocalTimeInterval>>, timezone: TimeZone) {
    // An empty array throws IllegalArgumentException.
    require(allowed.isNotEmpty()) { "must not be empty" }

    val jetzt = now()
    val aktuellerTag = jetzt.toLocalDate(timezone)

    if (allowed.filter { p -> p.first == aktuellerTag.dayOfWeek }
            .all { !it.second.contains(jetzt, aktuellerTag, timezone) }) {

        val (tageBis, zeitrange) = allowed
            .map { it.first.isoDayNumber to it.second }
            .map { ((it.first - aktuellerTag.dayOfWeek.isoDayNumber + 7) % 7) to it.second }
            .map {
                // A same-day window that ends later that day and whose end has passed moves a week
                // ahead.
                if (it.first == 0 && it.second.endExclusive > it.second.start && it.second.endExclusive < jetzt.toLocalTime(timezone)) (it.first + 7) to it.second else it
            }
            .sortedWith(compareBy({ it.first }, { it.second.start }))
            .first()

        // Whole days are added as 24-hour durations, and the window's start is then set on that
        // local date.
        val nextValid = jetzt.plus(tageBis.toDuration(DurationUnit.DAYS)).toLocalDate(timezone).atTime(zeitrange.start).toInstant(timezone)
        delayTo(nextValid)
    }
}


suspend fun delayToMarketOpen() {
    delayToValidRange(
        arrayOf(
            DayOfWeek.SUNDAY to LocalTimeInterval(LocalTime(18, 0), LocalTime(0, 0)),

            DayOfWeek.MONDAY to LocalTimeInterval(LocalTime(0, 0), LocalTime(0, 0)),
            DayOfWeek.TUESDAY to LocalTimeInterval(LocalTime(0, 0), LocalTime(0, 0)),
            DayOfWeek.WEDNESDAY to LocalTimeInterval(LocalTime(0, 0), LocalTime(0, 0)),
            DayOfWeek.THURSDAY to LocalTimeInterval(LocalTime(0, 0), LocalTime(0, 0)),

            DayOfWeek.FRIDAY to LocalTimeInterval(LocalTime(0, 17), LocalTime(17, 0))
        ),
        newYorkTimezone
    )
}
