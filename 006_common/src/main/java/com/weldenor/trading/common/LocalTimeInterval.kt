/*
 * Decides whether an instant lies in a daily time window placed on a given date in a timezone.
 */
package com.weldenor.trading.common

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

@OptIn(ExperimentalTime::class)
data class LocalTimeInterval(val start: LocalTime, val endExclusive: LocalTime) {

    fun contains(inst: Instant, date: LocalDate, timezone: TimeZone): Boolean {
        val s = date.atTime(start).toInstant(timezone)
        // For 18:00–00:00 on a Sunday, e becomes Monday 00:00.
        val e = date
            .let { d ->
                // an end at or before the start lies on the following day
                val x = if (endExclusive <= start) d.plus(DatePeriod(days = 1)) else d
                x.atTime(endExclusive).toInstant(timezone)
            }

        // Both s and e count as inside the window.
        return inst >= s && inst <= e
    }
}
