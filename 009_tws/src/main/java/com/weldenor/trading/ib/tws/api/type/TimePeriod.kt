/*
 * Holds a duration as a count and a unit, built only through the factory functions, and formats it
 * as TWS duration text, such as "2 W" for weeks(2).
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.IMPOSSIBLE

class TimePeriod private constructor(val count: Int, val unit: Unit) {
    enum class Unit { YEARS, MONTHS, WEEKS, DAYS, MINUTES, SECONDS }

    companion object {
        fun years(count: Int) = TimePeriod(count, Unit.YEARS)
        fun months(count: Int) = TimePeriod(count, Unit.MONTHS)
        fun weeks(count: Int) = TimePeriod(count, Unit.WEEKS)
        fun days(count: Int) = TimePeriod(count, Unit.DAYS)
        fun minutes(count: Int) = TimePeriod(count, Unit.MINUTES)
        fun seconds(count: Int) = TimePeriod(count, Unit.SECONDS)
    }

    fun toTwsString(): String =
        when (unit) {
            Unit.YEARS -> "$count Y"
            Unit.MONTHS -> "$count M"
            Unit.WEEKS -> "$count W"
            Unit.DAYS -> "$count D"
            // Minutes have no text form here and go to IMPOSSIBLE, so minutes(n) can be built but
            // not formatted.
            Unit.MINUTES -> IMPOSSIBLE()
            Unit.SECONDS -> "$count S"
        }
}
