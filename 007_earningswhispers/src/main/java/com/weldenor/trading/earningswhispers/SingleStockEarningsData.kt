/*
 * Holds a single stock's earnings profile: the next report date, the last earnings instant, the
 * release timing and an optional confirmation instant, printable as labeled lines.
 */
package com.weldenor.trading.earningswhispers

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

@OptIn(ExperimentalTime::class)
data class SingleStockEarningsData(
    val ticker: String,
    val company: String,
    val description: String,
    val nextDate: LocalDate,
    val lastEarningsInstant: Instant?,
    val releaseTime: ReleaseTime,
    val confirmInstant: Instant?,
) {
    /**
     * A non-null confirmInstant is the only signal of confirmation; no other field is checked.
     */
    fun isConfirmed(): Boolean = confirmInstant != null

    /**
     * Lines follow a different order than the constructor.
     */
    override fun toString() = buildString {
        appendLine("Ticker     : $ticker")
        appendLine("company    : $company")
        appendLine("description: $description")
        appendLine("confirmDate: $confirmInstant")
        appendLine("releaseTime: $releaseTime")
        appendLine("nextDate   : $nextDate")
        appendLine("lastEarningsInstant: $lastEarningsInstant")
    }
}
