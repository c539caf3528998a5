/*
 * Holds mutable per-connection TWS state: API version, server clock and time zone, time responses,
 * a rate limiter and an atomic next-valid-ID counter, so concurrent callers get distinct IDs.
 */
package com.weldenor.trading.ib.tws.api

import java.util.concurrent.atomic.AtomicInteger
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
    nextValidId: Int = 0,
    var secDefConnected: Boolean? = null,
) {
    val rateLimiter = TwsRateLimiter()

    val timeZone: TimeZone?
        get() = twsTimeZoneDescription?.let { getTimeZoneFromTws(it) }
    val instant: Instant?
        get() = twsLocalDateTime?.toInstant(timeZone!!)
    val nextValidId: Int
        get() = nextValidIdAtomic.get()

    private val nextValidIdAtomic = AtomicInteger(nextValidId)
    /**
     * Returns the current value and raises it by one, so 5 yields 5 and leaves 6.
     */
    fun getAndIncrementNextValidId(): Int = this.nextValidIdAtomic.getAndAdd(1)

    /**
     * Hebt die nächste gültige ID auf mindestens [minimum] an, ohne sie je zu senken.
     */
    fun advanceNextValidIdAtLeast(minimum: Int) {
        while (true) {
            val current = this.nextValidIdAtomic.get()
            if (current >= minimum) break
            // The compare-and-set fails if another thread changed the value after the read, and
            // the loop retries; current 7 with minimum 10 sets 10, while 12 stays.
            if (this.nextValidIdAtomic.compareAndSet(current, minimum)) break
        }
    }

    override fun toString(): String {
        return "TwsCommunicationState(apiVersion=$apiVersion, time=\"$twsLocalDateTime, $timeZone/$twsTimeZoneDescription)\""
    }
}
