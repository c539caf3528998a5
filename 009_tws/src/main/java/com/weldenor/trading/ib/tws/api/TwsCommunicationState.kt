/*
 * Holds the mutable session data for one TWS connection: API version, server clock, time zone
 * text, order id counter and a rate limiter. The time zone and instant are recomputed on every
 * read from the stored fields.
 */
package com.weldenor.trading.ib.tws.api

import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

class TwsCommunicationState(
    var apiVersion: Int? = null,
    var twsLocalDateTime: LocalDateTime? = null,
    var twsTimeZoneDescription: String? = null,
    var lastCurrentTimeResponse: Instant? = null,
    var lastCurrentTwsTime: Instant? = null,
    var nextValidId: Int = 0,
    var secDefConnected: Boolean? = null,
) {
    val rateLimiter: TwsRateLimiter = TwsRateLimiter()
    val timeZone: TimeZone?
        get() = twsTimeZoneDescription?.let { getTimeZoneFromTws(it) }
    val instant: Instant?
        get() = twsLocalDateTime?.toInstant(timeZone!!)

    /**
     * Returns the current id, then increments it: with nextValidId at 5, the caller gets 5 and the
     * field becomes 6.
     */
    @Synchronized
    fun getAndIncrementNextValidId(): Int = nextValidId.also { nextValidId++ }

    override fun toString(): String {
        return "${TwsCommunicationState::class.simpleName}(apiVersion=$apiVersion, " +
                """time="$twsLocalDateTime, $timeZone/$twsTimeZoneDescription)""""
    }
}
