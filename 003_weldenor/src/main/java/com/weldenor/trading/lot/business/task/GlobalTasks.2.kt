/*
 * Computes the first instant after a given moment at which a daily local wall-clock time occurs in
 * a time zone, trying today's date first and then the next day.
 */
package com.weldenor.trading.lot.business.task

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/** Nächster Zeitpunkt `time` (lokale Zeit in `zone`), der nach [now] liegt. */
fun nextDailyRun(now: Instant, time: LocalTime, zone: TimeZone): Instant {
    val today = now.toLocalDateTime(zone).date
    val todayRun = LocalDateTime(today, time).toInstant(zone)
    // The comparison is strict, so a run time equal to now moves to tomorrow; for example, now
    // 09:00 with time 08:00 also yields tomorrow at 08:00.
    return if (todayRun > now) todayRun
    else LocalDateTime(today.plus(1, DateTimeUnit.DAY), time).toInstant(zone)
}
