/*
 * Top-level helpers over kotlinx-datetime and kotlin.time that convert between instants, local
 * dates and times, format and parse them with java.time patterns, and do clock arithmetic. Any
 * zone parameter left out falls back to the system default zone. The LocalDateTime operators and
 * toInstant take no zone and always use that default, so their results change with the host's zone
 * setting. The range helpers build one date or instant iterator and expose it as an iterator, a
 * sequence or a flow, and the date forms have a filter that drops weekends.
 */
package com.weldenor.trading.common

import java.time.format.DateTimeFormatter
import java.util.Locale
import java.time.LocalDate as JLocalDate
import java.time.LocalDateTime as JLocalDateTime
import java.time.LocalTime as JLocalTime
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.datetime.DateTimePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.atTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toJavaLocalTime
import kotlinx.datetime.toKotlinLocalDate
import kotlinx.datetime.toKotlinLocalDateTime
import kotlinx.datetime.toKotlinLocalTime
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import kotlinx.datetime.format.DateTimeFormat

/**
 * Accepts what Duration.parse accepts, either ISO-8601 such as PT1H30M or the Kotlin form 1h 30m,
 * and throws IllegalArgumentException for anything else.
 */
fun String.toDuration(): Duration = Duration.parse(this)
typealias Time = Instant
/**
 * A call with no arguments resolves to this overload rather than now(zone) below, because Kotlin
 * prefers a candidate that needs no default values; pass a zone to get a LocalDateTime instead.
 */
fun now(): Time = Clock.System.now()
/**
 * Truncates to local midnight: the instant becomes a calendar date in the zone, then that date's
 * first moment in the same zone is taken, so 15:20 local time maps to 00:00 local time on the same
 * day.
 */
fun Time.atStartOfDayIn(timeZone: TimeZone = TimeZone.currentSystemDefault()): Time =
    toLocalDate(timeZone).atStartOfDayIn(timeZone)
fun Time.toLocalDate(timeZone: TimeZone = TimeZone.currentSystemDefault()): LocalDate =
    toLocalDateTime(timeZone).date
fun Time.toLocalDateTime(): LocalDateTime =
    toLocalDateTime(TimeZone.currentSystemDefault())
fun Time.toLocalTime(timeZone: TimeZone = TimeZone.currentSystemDefault()): LocalTime =
    toLocalDateTime(timeZone).time
/**
 * True when the receiver covers the whole argument, ends included: 09:00..17:00 contains
 * 10:00..17:00 but not 08:00..10:00. The JvmName keeps this apart from the LocalDateTime overload,
 * because both erase to the same JVM signature.
 */
@JvmName("containsClosedRangeInstant")
operator fun ClosedRange<Time>.contains(value: ClosedRange<Time>): Boolean =
    start <= value.start && endInclusive >= value.endInclusive

fun today(zone: TimeZone = TimeZone.currentSystemDefault()): LocalDate = Clock.System.todayIn(zone)
fun yesterday(zone: TimeZone = TimeZone.currentSystemDefault()): LocalDate = today(zone).minus(1, DateTimeUnit.DAY)
fun LocalDate.atStartOfDayIn(): Time = atStartOfDayIn(TimeZone.currentSystemDefault())
/**
 * Uses a java.time pattern, and the locale decides month and day names, so MMM gives Jan under an
 * English locale.
 */
fun LocalDate.toString(pattern: String, locale: Locale = Locale.getDefault()): String =
    DateTimeFormatter.ofPattern(pattern, locale).format(toJavaLocalDate())
/**
 * Text that does not match the pattern throws DateTimeParseException. The overload that takes a
 * kotlinx DateTimeFormat throws IllegalArgumentException instead.
 */
fun String.toLocalDate(pattern: String, locale: Locale = Locale.getDefault()): LocalDate {
    return JLocalDate.parse(this, DateTimeFormatter.ofPattern(pattern, locale)).toKotlinLocalDate()
}

fun String.toLocalDate(format: DateTimeFormat<LocalDate>) = LocalDate.parse(this, format)

/**
 * Suspends until this instant. If the instant has already passed, the duration is negative and
 * delay returns at once.
 */
suspend fun Time.delayTo() = delay(this - now())

// Days from today until the given expiry date.
fun dte(expiry: LocalDate, zone: TimeZone = TimeZone.currentSystemDefault()): Int =
    (today(zone).daysUntil(expiry))

fun now(zone: TimeZone = TimeZone.currentSystemDefault()): LocalDateTime {
    return Clock.System.now().toLocalDateTime(zone)
}

fun LocalDateTime.toString(pattern: String, locale: Locale = Locale.getDefault()): String =
    DateTimeFormatter.ofPattern(pattern, locale).format(toJavaLocalDateTime())

fun String.toLocalDateTime(pattern: String, locale: Locale = Locale.getDefault()): LocalDateTime {
    return JLocalDateTime.parse(this, DateTimeFormatter.ofPattern(pattern, locale)).toKotlinLocalDateTime()
}

fun String.toLocalDateTime(format: DateTimeFormat<LocalDateTime>) = LocalDateTime.parse(this, format)

fun LocalDateTime.toInstant() = toInstant(TimeZone.currentSystemDefault())

/**
 * Rebuilds the value with one field replaced. The LocalDateTime constructor throws
 * IllegalArgumentException when the result is not a real date or time, for example February 29
 * moved to a non-leap year; the same holds for the other with functions below.
 */
fun LocalDateTime.withYear(value: Int): LocalDateTime {
    return LocalDateTime(
        value,
        month,
        day,
        hour,
        minute,
        second,
        nanosecond,
    )
}

fun LocalDateTime.withMonth(value: Int): LocalDateTime {
    return LocalDateTime(
        year,
        value,
        day,
        hour,
        minute,
        second,
        nanosecond,
    )
}

fun LocalDateTime.withDayOfMonth(value: Int): LocalDateTime {
    return LocalDateTime(
        year,
        month,
        value,
        hour,
        minute,
        second,
        nanosecond,
    )
}

fun LocalDateTime.withHour(value: Int): LocalDateTime {
    return LocalDateTime(
        year,
        month,
        day,
        value,
        minute,
        second,
        nanosecond,
    )
}

fun LocalDateTime.withMinute(value: Int): LocalDateTime {
    return LocalDateTime(
        year,
        month,
        day,
        hour,
        value,
        second,
        nanosecond,
    )
}

fun LocalDateTime.withSecond(value: Int): LocalDateTime {
    return LocalDateTime(
        year,
        month,
        day,
        hour,
        minute,
        value,
        nanosecond,
    )
}

fun LocalDateTime.withNano(value: Int): LocalDateTime {
    return LocalDateTime(
        year,
        month,
        day,
        hour,
        minute,
        second,
        value,
    )
}

/**
 * Works on the timeline, not on the wall clock. The value becomes an instant in the system zone,
 * the duration is added, and the result is read back. Adding 24 hours across a night when clocks
 * move forward one hour therefore shows a wall time one hour later than the start.
 */
operator fun LocalDateTime.plus(duration: Duration): LocalDateTime = (toInstant() + duration).toLocalDateTime()
operator fun LocalDateTime.minus(duration: Duration): LocalDateTime = (toInstant() - duration).toLocalDateTime()
/**
 * Calendar arithmetic in the system zone, so adding one day keeps the wall time even across a
 * clock change.
 */
operator fun LocalDateTime.plus(other: DateTimePeriod): LocalDateTime =
    toInstant().plus(other, TimeZone.currentSystemDefault()).toLocalDateTime()
operator fun LocalDateTime.minus(other: DateTimePeriod): LocalDateTime =
    toInstant().minus(other, TimeZone.currentSystemDefault()).toLocalDateTime()

@JvmName("containsClosedRangeLocalDateTime")
operator fun ClosedRange<LocalDateTime>.contains(value: ClosedRange<LocalDateTime>): Boolean =
    start <= value.start && endInclusive >= value.endInclusive

fun LocalTime.toString(pattern: String, locale: Locale = Locale.getDefault()): String =
    DateTimeFormatter.ofPattern(pattern, locale).format(toJavaLocalTime())

fun String.toLocalTime(pattern: String, locale: Locale = Locale.getDefault()): LocalTime {
    return JLocalTime.parse(this, DateTimeFormatter.ofPattern(pattern, locale)).toKotlinLocalTime()
}

/**
 * Anchors the time on today's date in the source zone, so today's offsets decide the shift, then
 * drops the date. For example, 23:00 in UTC read in a UTC+2 zone gives 01:00.
 */
fun LocalTime.switchTimeZone(from: TimeZone = TimeZone.currentSystemDefault(), to: TimeZone = TimeZone.currentSystemDefault()): LocalTime =
    today(from).atTime(this).toInstant(from).toLocalTime(to)
/**
 * Each end is shifted on its own, so a range can wrap past midnight and end up with its start
 * after its end: 21:00..23:00 moved two hours ahead becomes 23:00..01:00, which is empty.
 */
fun ClosedRange<LocalTime>.switchTimeZone(
    from: TimeZone = TimeZone.currentSystemDefault(),
    to: TimeZone = TimeZone.currentSystemDefault()
): ClosedRange<LocalTime> = start.switchTimeZone(from, to)..endInclusive.switchTimeZone(from, to)
fun OpenEndRange<LocalTime>.switchTimeZone(
    from: TimeZone = TimeZone.currentSystemDefault(),
    to: TimeZone = TimeZone.currentSystemDefault()
): OpenEndRange<LocalTime> = start.switchTimeZone(from, to)..<endExclusive.switchTimeZone(from, to)

/**
 * Parses ISO-8601 instant text that carries an offset or Z, and throws on any other input.
 */
fun String.toInstant() = Instant.parse(this)

fun dateRangeAsIterator(
    start: LocalDate,
    end: LocalDate,
    inclusive: Boolean,
): Iterator<LocalDate> = DateIterator(start, end, inclusive)
/**
 * Each result here and in the instant forms wraps a single iterator, so it can be consumed only
 * once. A second pass over the sequence throws IllegalStateException, and a second collect of the
 * flow emits nothing.
 */
fun dateRangeAsSequence(
    start: LocalDate,
    end: LocalDate,
    inclusive: Boolean,
): Sequence<LocalDate> = dateRangeAsIterator(start, end, inclusive).asSequence()
fun dateRangeAsFlow(
    start: LocalDate,
    end: LocalDate,
    inclusive: Boolean,
): Flow<LocalDate> = dateRangeAsIterator(start, end, inclusive).asFlow()

fun instantRangeAsIterator(
    start: Instant,
    end: Instant,
    inclusive: Boolean,
    duration: Duration,
): Iterator<Instant> = InstantIterator(start, end, inclusive, duration)
fun instantRangeAsSequence(
    start: Instant,
    end: Instant,
    inclusive: Boolean,
    duration: Duration,
): Sequence<Instant> = instantRangeAsIterator(start, end, inclusive, duration).asSequence()
fun instantRangeAsFlow(
    start: Instant,
    end: Instant,
    inclusive: Boolean,
    duration: Duration,
): Flow<Instant> = instantRangeAsIterator(start, end, inclusive, duration).asFlow()

/**
 * Drops only Saturdays and Sundays, so holidays stay in.
 */
fun Sequence<LocalDate>.filterNotWeekend(): Sequence<LocalDate> = filter { it.dayOfWeek !in arrayOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) }
fun Flow<LocalDate>.filterNotWeekend(): Flow<LocalDate> = filter { it.dayOfWeek !in arrayOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) }
