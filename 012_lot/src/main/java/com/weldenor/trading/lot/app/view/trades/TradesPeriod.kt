package com.weldenor.trading.lot.app.view.trades

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * Reporting-period presets for the trades filter. Each preset other than
 * [ALL] and [CUSTOM] resolves to an inclusive date range ending on the given
 * "today". [WEEK]/[MONTH]/[YEAR] are rolling windows ending today; the
 * `*_TO_DATE` presets run from the start of the current period up to today.
 */
enum class TradesPeriod(val labelKey: String) {
    /** No from/to constraint. */
    ALL("trades.filter.period.all"),

    /** Last 7 days, inclusive of today. */
    WEEK("trades.filter.period.week"),

    /** From the day after the same date one month back, through today. */
    MONTH("trades.filter.period.month"),

    /** From the day after the same date one year back, through today. */
    YEAR("trades.filter.period.year"),

    /** From Monday of the current week through today. */
    WEEK_TO_DATE("trades.filter.period.weekToDate"),

    /** From the 1st of the current month through today. */
    MONTH_TO_DATE("trades.filter.period.monthToDate"),

    /** From January 1 of the current year through today. */
    YEAR_TO_DATE("trades.filter.period.yearToDate"),

    /** User-picked range; no preset range. */
    CUSTOM("trades.filter.period.custom"),
    ;

    /**
     * The inclusive `[from, to]` range this preset denotes for [today].
     * [ALL] and [CUSTOM] have no synthesised range (both are `null`); all
     * other presets end on [today].
     */
    fun range(today: LocalDate): Pair<LocalDate, LocalDate>? = when (this) {
        ALL, CUSTOM -> null
        // Six days back plus today makes seven inclusive days; for a Friday the range starts the
        // previous Saturday.
        WEEK -> today.minus(6, DateTimeUnit.DAY) to today
        // Month arithmetic clamps to the last valid day, so for March 31 the start is February 28
        // (or 29) plus one day, not a fixed day count.
        MONTH -> today.minus(1, DateTimeUnit.MONTH).plus(1, DateTimeUnit.DAY) to today
        // For February 29 the year-back date clamps to February 28, so the range starts March 1.
        YEAR -> today.minus(1, DateTimeUnit.YEAR).plus(1, DateTimeUnit.DAY) to today
        // isoDayNumber runs Monday=1 to Sunday=7, so this subtracts 0 to 6 days; for a Wednesday
        // it goes back 2 days to Monday.
        WEEK_TO_DATE -> today.minus(today.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY) to today
        MONTH_TO_DATE -> LocalDate(today.year, today.month, 1) to today
        YEAR_TO_DATE -> LocalDate(today.year, 1, 1) to today
    }
}
