/*
 * Decides NYSE trading days by combining a weekend check, holiday dates computed for the year of
 * the date, and a fixed set of extra closure dates. isTradingDay rebuilds that year's holiday set
 * on every call. lastTradingDay steps backward through it, and isEarlyCloseDay first requires a
 * trading day.
 */
package com.weldenor.trading.lot.business.pnl.price

import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDate

/**
 * NYSE-Handelskalender (Closes): Wochenende + gesetzliche Feiertage + die wenigen
 * historischen Sondersperrungen.
 */
object NyseTradingCalendar {

    /** Sondersperrungen außerhalb der Feiertagsregeln. */
    private val exceptionalClosures: Set<String> = setOf(
        "2001-09-11", "2001-09-12", "2001-09-13", "2001-09-14",
        "2004-06-11",
        "2007-01-02",
        "2012-10-29", "2012-10-30",
        "2018-12-05",
        "2025-01-09"
    )

    /** Letzter Handelstag an/vor [day] (z.B. Wochenende oder Feiertag am Rand). */
    fun lastTradingDay(day: LocalDate): LocalDate {
        // Steps back one day at a time until a trading day is found, so a trading day passed in is
        // returned unchanged.
        var date = day.toJavaLocalDate()
        while (!isTradingDay(date.toKotlinLocalDate())) date = date.minusDays(1)
        return date.toKotlinLocalDate()
    }

    fun isTradingDay(day: LocalDate): Boolean {
        val date = day.toJavaLocalDate()
        if (date.dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) return false

        // The nested helpers read this year, so every holiday is taken from the calendar year of
        // the input date.
        val year = date.year
        // Feste Feiertage werden auf Samstag→Vortag, Sonntag→Folgetag verschoben.
        fun observed(month: Int, dayOfMonth: Int): java.time.LocalDate {
            val holiday = java.time.LocalDate.of(year, month, dayOfMonth)
            return when (holiday.dayOfWeek) {
                DayOfWeek.SATURDAY -> holiday.minusDays(1)
                DayOfWeek.SUNDAY -> holiday.plusDays(1)
                else -> holiday
            }
        }
        // With n = -1 this yields the last such weekday of the month, e.g. Memorial Day is the
        // last Monday of May.
        fun nth(month: Int, n: Int, dayOfWeek: DayOfWeek): java.time.LocalDate =
            java.time.LocalDate.of(year, month, 1).with(
                TemporalAdjusters.dayOfWeekInMonth(n, dayOfWeek)
            )

        // Neujahr wird nur von Sonntag auf Montag verschoben, nicht auf den Vorjahres-Freitag.
        val newYear = java.time.LocalDate.of(year, 1, 1).let {
            // A Saturday New Year is not moved at all, so the preceding Dec 31 stays a trading day
            // unless another rule closes it.
            if (it.dayOfWeek == DayOfWeek.SUNDAY) it.plusDays(1) else it
        }

        val holidays = setOf(
            newYear,                               // Neujahr
            nth(2, 3, DayOfWeek.MONDAY),           // Presidents Day
            easter(year).minusDays(2),             // Karfreitag
            nth(5, -1, DayOfWeek.MONDAY),          // Memorial Day
            observed(7, 4),                        // Independence Day
            nth(9, 1, DayOfWeek.MONDAY),           // Labor Day
            nth(11, 4, DayOfWeek.THURSDAY),        // Thanksgiving
            observed(12, 25)                       // Weihnachten
        )
        // MLK Day and Juneteenth count only from their start years, and exceptional closures are
        // matched against the ISO string of the input date.
        return date !in holidays &&
            (year < 1998 || date != nth(1, 3, DayOfWeek.MONDAY)) &&                        // Martin Luther King Day ab 1998
            (year < 2022 || date != observed(6, 19)) &&                                    // Juneteenth ab 2022
            day.toString() !in exceptionalClosures
    }

    /** Verkürzter Handelstag: Thanksgiving-Freitag, Heiligabend, 3. Juli. */
    fun isEarlyCloseDay(day: LocalDate): Boolean {
        // A non-trading day is never an early close, so a Dec 24 that falls on a Saturday returns
        // false.
        if (!isTradingDay(day)) return false
        val date = day.toJavaLocalDate()
        val year = date.year
        val thanksgiving = java.time.LocalDate.of(year, 11, 1).with(
            TemporalAdjusters.dayOfWeekInMonth(4, DayOfWeek.THURSDAY)
        )
        // The Friday after Thanksgiving: in 2024 Thanksgiving falls on Nov 28, so Nov 29 matches.
        return date == thanksgiving.plusDays(1) ||
            date == java.time.LocalDate.of(year, 12, 24) ||
            date == java.time.LocalDate.of(year, 7, 3)
    }

    /** Ostersonntag (anonymer gregorianischer Algorithmus, tabellenfrei). */
    private fun easter(year: Int): java.time.LocalDate {
        // Uses only integer arithmetic, and n encodes month and day as n/31 and n%31+1. For 2024,
        // n=123 gives March 31.
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val n = h + l - 7 * m + 114
        return java.time.LocalDate.of(year, n / 31, n % 31 + 1)
    }
}
