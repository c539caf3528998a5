/*
 * Holds one price bar as TWS reports it, keeping the raw date text and turning it into a point in
 * time on demand.
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.fromTwsToInstant
import com.weldenor.trading.ib.tws.api.fromTwsToLocalDate

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

public data class Bar (
    public val date: String,
    public val open: XBigNum?,
    public val close: XBigNum?,
    public val high: XBigNum?,
    public val low: XBigNum?,
    public val wap: XBigNum?,
    public val volume: XBigNum?,
) {
    /**
     * Both getters parse date again on every access.
     */
    public val asInstant: Instant get() = this.date.fromTwsToInstant()
    public val asDate: LocalDate get() = this.date.fromTwsToLocalDate()

    /**
     * If date does not parse as an instant, it is read as a calendar date and mapped to the start
     * of that day in timeZone.
     */
    public fun getTimestamp (timeZone: TimeZone): Instant =
        runCatching{ this.asInstant }
            .getOrElse { this.asDate.atStartOfDayIn(timeZone) }
}
