/*
 * Stores the begin and end instants of a session with a reference date, and turns each instant
 * into a time of day in a chosen zone.
 */
package com.weldenor.trading.ib.tws.api.type

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

data class HistoricalSession(
    val begin: Instant,
    val end: Instant,
    val refDate: LocalDate,
) {
    /**
     * Uses the seconds elapsed since midnight of refDate in timeZone, so 34,200 seconds gives
     * 09:30. An offset below zero, or of a full day or more, makes fromSecondOfDay throw.
     */
    fun getBeginInTimeZone(timeZone: TimeZone): LocalTime {
        val duration = begin - refDate.atStartOfDayIn(timeZone)
        return LocalTime.fromSecondOfDay(duration.inWholeSeconds.toInt())
    }

    fun getEndInTimeZone(timeZone: TimeZone): LocalTime {
        val duration = end - refDate.atStartOfDayIn(timeZone)
        return LocalTime.fromSecondOfDay(duration.inWholeSeconds.toInt())
    }
}
