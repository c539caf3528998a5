package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.fromTwsToLocalDate
import com.weldenor.trading.ib.tws.api.fromTwsToLocalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Data class representing the opening hours of a trading instrument.
 *
 * @constructor Creates a new instance of the OpeningHours class.
 * @param twsOpeningHours A string representing the opening hours in TWS format.
 * @param twsTimezone A string representing the time zone in TWS format.
 * @property timezone The time zone.
 */
data class OpeningHours(val twsOpeningHours: String, val twsTimezone: String) {
    /**
     * Resolved once, on first use, so an unknown zone id fails only when an instant is first
     * computed, not when the object is built.
     */
    val timezone: TimeZone by lazy {
        TimeZone.of(twsTimezone)
    }

    /**
     * List of opening time intervals for this instrument.
     *
     * The time intervals are represented as pairs of [kotlin.time.Instant] objects, with the first element being the opening time and the second element being the closing time.
     * The list is derived from the semicolon-separated string of time intervals returned by the server.
     * If an invalid time interval is encountered, an [IllegalArgumentException] exception will be thrown.
     */
    val openingHours: List<Pair<Instant, Instant>>
        get() {
            // Recomputed on every read, so each call to contains parses the whole string again.
            // Entries that end in ":CLOSED" and blank ones (such as after a trailing ";") are
            // dropped before the dash split.
            return twsOpeningHours.split(";").
                        filter { !it.endsWith(":CLOSED") }.
                        filter { !it.isBlank() }.
                        map {
                            // Destructuring uses only the first two dash-separated parts: with no
                            // dash this throws, and any extra parts are ignored.
                            val (sFrom, sTo) = it.split('-')
                            val from = getInstant(sFrom)
                            val to = getInstant(sTo)
                            // Equal ends are rejected too, so every interval kept covers at least
                            // some time.
                            require(from < to) { "OpeningHours: from ($from) must be before to (${to})" }
                            from to to
                        }
        }

    /**
     * Parses a time string and returns the corresponding Instant value.
     *
     * @param s The time string in the format 'date:time'.
     * @return The Instant value corresponding to the given time string.
     */
    private fun getInstant(s: String): Instant {
        // Only the first two colon-separated parts are used, so the time part itself must hold no
        // colon.
        val (sDate, sTime) = s.split(':')
        // Both ends are read in the same instrument zone, so an interval that crosses midnight or
        // a DST change still compares correctly as instants.
        return LocalDateTime(
            date = sDate.fromTwsToLocalDate(),
            time = sTime.fromTwsToLocalTime()
        ).toInstant(timezone)
    }

    /**
     * Checks if the given [Instant] is present in the provided interval.
     *
     * @param dateTime The [Instant] to check.
     * @param interval The interval represented as a pair of two [Instant]s, where the first element is the inclusive start of the interval and the second element is the inclusive end of the interval.
     * @return `true` if the [dateTime] is present in the interval, `false` otherwise.
     */
    @Suppress("NOTHING_TO_INLINE")
    private inline fun contains(dateTime: Instant, interval: Pair<Instant, Instant>): Boolean =
        dateTime <= interval.second && dateTime >= interval.first

    /**
     * Checks if the given [dateTime] falls within any of the opening hours.
     *
     * @param dateTime The [Instant] representing the date and time to check.
     * @return `true` if [dateTime] falls within any of the interval in opening hours, `false` otherwise.
     */
    operator fun contains(dateTime: Instant): Boolean = openingHours.any { contains(dateTime, it) }

    /**
     * A list of closed days represented by [LocalDate] objects.
     *
     */
    val closedDays: List<LocalDate>
        get() = twsOpeningHours.split(";").filter { it.endsWith(":CLOSED") }.
                    map { it.substringBefore(":") }.
                    map { it.fromTwsToLocalDate() }

}
