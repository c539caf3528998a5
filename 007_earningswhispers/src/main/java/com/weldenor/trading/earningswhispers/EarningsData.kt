/*
 * Holds one earnings event and derives an instant from its date and optional time, read as New
 * York local time; it prints itself as labeled lines.
 */
package com.weldenor.trading.earningswhispers

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

@OptIn(ExperimentalTime::class)
data class EarningsData(
    val ticker: String,
    val company: String,
    val date: LocalDate,
    val time: LocalTime?,
    val releaseTime: ReleaseTime,
    val confirmInstant: Instant? = null
) {
    /**
     * Null when time is null; a winter date at 16:00 yields 21:00 UTC, and a summer date yields
     * 20:00 UTC.
     */
    val instant: Instant?
        get() = time?.let {
            date.atTime(it)
                .toInstant(TimeZone.of("America/New_York"))
        }

    /**
     * The confirmInstant field is printed under the confirmDate label.
     */
    override fun toString() = buildString {
        appendLine("Ticker     : $ticker")
        appendLine("company    : $company")
        appendLine("date       : $date")
        appendLine("time       : $time (New York Zeit)")
        appendLine("instant    : $instant")
        appendLine("confirmDate: $confirmInstant")
        appendLine("releaseTime: $releaseTime")
    }
}
