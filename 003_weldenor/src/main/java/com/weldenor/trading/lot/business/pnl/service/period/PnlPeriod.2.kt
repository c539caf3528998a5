/*
 * Maps a period to calendar-date bounds around an instant, taking the date in the New York zone;
 * until is one period after from, and ALL leaves both bounds null.
 */
package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.common.newYorkTimezone
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

internal fun PnlPeriod.resolve(at: Instant): PnlPeriodBounds {
    val day = at.toLocalDateTime(newYorkTimezone).date
    val from = when (this) {
        PnlPeriod.TODAY ->
            day

        PnlPeriod.WEEK ->
            day.minus(day.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY) // back to this week's Monday

        PnlPeriod.MONTH ->
            LocalDate(day.year, day.month, 1)

        PnlPeriod.YEAR ->
            LocalDate(day.year, 1, 1)

        PnlPeriod.ALL ->
            return PnlPeriodBounds(from = null, until = null)
    }
    val until = when (this) {
        PnlPeriod.TODAY -> from.plus(1, DateTimeUnit.DAY)
        PnlPeriod.WEEK -> from.plus(7, DateTimeUnit.DAY)
        PnlPeriod.MONTH -> from.plus(1, DateTimeUnit.MONTH)
        PnlPeriod.YEAR -> from.plus(1, DateTimeUnit.YEAR)
        // ALL already returned from the first when, so this branch only keeps this when
        // exhaustive.
        PnlPeriod.ALL -> error("unreachable")
    }
    return PnlPeriodBounds(from, until)
}
