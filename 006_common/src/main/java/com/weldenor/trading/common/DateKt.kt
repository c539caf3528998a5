/*
 * Top-level helpers for kotlinx-datetime and kotlin.time values: reading the clock, converting
 * between Instant and local dates and times in a zone that defaults to the system zone, rebuilding
 * and shifting LocalDateTime, testing range containment, and formatting or parsing with java.time
 * patterns. LocalDateTime arithmetic goes through an Instant in the system default zone and then
 * back, so results follow that zone's offset rules. Date and instant ranges start as an iterator
 * that is then wrapped as a Sequence or a Flow. Date sequences and flows can drop Saturdays and
 * Sundays.
 */
package com.weldenor.trading.common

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
import kotlinx.datetime.todayIn
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toJavaLocalTime
import kotlinx.datetime.toKotlinLocalDate
import kotlinx.datetime.toKotlinLocalDateTime
import kotlinx.datetime.toKotlinLocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.time.LocalDate as JLocalDate
import java.time.LocalDateTime as JLocalDateTime
import java.time.LocalTime as JLocalTime

/**
 * Duration.parse accepts ISO 8601 text such as "PT1H30M" or Kotlin's own form such as "1h 30m",
 * and throws IllegalArgumentException for anything else.
 */
fun String.toDuration(): Duration = Duration.parse(this)

fun now(): Instant = Clock.System.now()

/**
 * Goes through the local calendar date, so the result is the first instant of that date in the
 * zone, not a fixed 24-hour truncation.
 */
fun Instant.atStartOfDayIn(timeZone: TimeZone = TimeZone.currentSystemDefault()): Instant =
    this.toLocalDate(timeZone).atStartOfDayIn(timeZone)

fun Instant.toLocalDate(timeZone: TimeZone = TimeZone.currentSystemDefault()): LocalDate =
    this.toLocalDateTime(timeZone).date

fun Instant.toLocalDateTime(): LocalDateTime = this.toLocalDateTime(TimeZone.currentSystemDefault())

fun Instant.toLocalTime(timeZone: TimeZone = TimeZone.currentSystemDefault()): LocalTime =
    this.toLocalDateTime(timeZone).time

/**
 * True only when value lies wholly inside this range, with both ends inclusive. The JvmName keeps
 * this from clashing on the JVM with the LocalDateTime overload, since both erase to ClosedRange.
 */
@JvmName("containsClosedRangeInstant")
operator fun ClosedRange<Instant>.contains(value: ClosedRange<Instant>): Boolean =
    this.start <= value.start && this.endInclusive >= value.endInclusive

fun today(zone: TimeZone = TimeZone.currentSystemDefault()): LocalDate {
    return Clock.System.todayIn(zone)
}

fun yesterday(zone: TimeZone = TimeZone.currentSystemDefault()): LocalDate {
    // Calendar subtraction, so the first of a month steps back to the last day of the previous
    // month.
    return today(zone).minus(1, DateTimeUnit.DAY)
}

fun LocalDate.atStartOfDayIn() = this.atStartOfDayIn(TimeZone.currentSystemDefault())

fun String.toLocalDate(format: kotlinx.datetime.format.DateTimeFormat<LocalDate>): LocalDate =
    LocalDate.parse(this, format)

/**
 * The no-argument now() resolves to the Instant overload, because a call that needs no defaults
 * wins. A past instant gives a negative duration, and delay then returns at once.
 */
suspend fun Instant.delayTo() = delay(this - now())

/**
 * Counts whole calendar days from today in zone, for example 7 from the 3rd to the 10th. It is 0
 * on the expiry day and negative after it.
 */
fun dte(expiry: LocalDate, zone: TimeZone = TimeZone.currentSystemDefault()): Int =
    today(zone).daysUntil(expiry)

/**
 * Reached only when zone is passed explicitly, since a bare now() picks the Instant overload.
 */
fun now(zone: TimeZone = TimeZone.currentSystemDefault()): LocalDateTime =
    kotlin.time.Clock.System.now()
        .toLocalDateTime(zone)

fun String.toLocalDateTime(format: kotlinx.datetime.format.DateTimeFormat<LocalDateTime>): LocalDateTime =
    LocalDateTime.parse(this, format)

fun LocalDateTime.toInstant(): Instant = this.toInstant(TimeZone.currentSystemDefault())

/**
 * Each with* function rebuilds through the constructor, so an impossible result throws. For
 * example, withMonth(2) on the 31st asks for February 31 and fails.
 */
fun LocalDateTime.withYear(value: Int): LocalDateTime =
    LocalDateTime(value, month, day, hour, minute, second, nanosecond)

fun LocalDateTime.withMonth(value: Int): LocalDateTime =
    LocalDateTime(year, value, day, hour, minute, second, nanosecond)

fun LocalDateTime.withDayOfMonth(value: Int): LocalDateTime =
    LocalDateTime(year, month, value, hour, minute, second, nanosecond)

fun LocalDateTime.withHour(value: Int): LocalDateTime =
    LocalDateTime(year, month, day, value, minute, second, nanosecond)

fun LocalDateTime.withMinute(value: Int): LocalDateTime =
    LocalDateTime(year, month, day, hour, value, second, nanosecond)

fun LocalDateTime.withSecond(value: Int): LocalDateTime =
    LocalDateTime(year, month, day, hour, minute, value, nanosecond)

fun LocalDateTime.withNano(value: Int): LocalDateTime =
    LocalDateTime(year, month, day, hour, minute, second, value)

/**
 * Adds elapsed time through an Instant, so across a daylight-saving shift a 24-hour Duration can
 * land on a different wall-clock hour.
 */
fun LocalDateTime.plus(duration: Duration): LocalDateTime =
    (this.toInstant() + duration).toLocalDateTime()

fun LocalDateTime.minus(duration: Duration): LocalDateTime =
    (this.toInstant() - duration).toLocalDateTime()

/**
 * DateTimePeriod is applied as calendar arithmetic in the system zone, so adding one day normally
 * keeps the wall-clock time even across an offset change.
 */
infix fun LocalDateTime.plus(other: DateTimePeriod): LocalDateTime =
    this.toInstant().plus(other, TimeZone.currentSystemDefault()).toLocalDateTime()

infix fun LocalDateTime.minus(other: DateTimePeriod): LocalDateTime =
    this.toInstant().minus(other, TimeZone.currentSystemDefault()).toLocalDateTime()

@JvmName("containsClosedRangeLocalDateTime")
operator fun ClosedRange<LocalDateTime>.contains(value: ClosedRange<LocalDateTime>): Boolean =
    this.start <= value.start && this.endInclusive >= value.endInclusive

// Today's date in [from] is used to resolve the zone offsets.
fun LocalTime.switchTimeZone(from: TimeZone = TimeZone.currentSystemDefault(), to: TimeZone = TimeZone.currentSystemDefault()): LocalTime =
    today(from)
        .atTime(this)
        .toInstant(from)
        .toLocalTime(to)

/**
 * Each end is converted on its own. A window that crosses midnight in the target zone comes out
 * with start after end, for example 20:00..22:00 shifted by +3 hours becomes 23:00..01:00, which
 * is empty.
 */
fun ClosedRange<LocalTime>.switchTimeZone(from: TimeZone = TimeZone.currentSystemDefault(), to: TimeZone = TimeZone.currentSystemDefault()): ClosedRange<LocalTime> =
    this.start.switchTimeZone(from, to)..this.endInclusive.switchTimeZone(from, to)

fun OpenEndRange<LocalTime>.switchTimeZone(from: TimeZone = TimeZone.currentSystemDefault(), to: TimeZone = TimeZone.currentSystemDefault()): OpenEndRange<LocalTime> =
    this.start.switchTimeZone(from, to)..<this.endExclusive.switchTimeZone(from, to)

/**
 * Needs ISO 8601 text with an offset or Z, and throws otherwise.
 */
fun String.toInstant(): Instant = Instant.parse(this)

/**
 * DateIterator is built from these three arguments. The Sequence and Flow variants below wrap one
 * such iterator each.
 */
fun dateRangeAsIterator(start: LocalDate, end: LocalDate, inclusive: Boolean): Iterator<LocalDate> =
    DateIterator(start, end, inclusive)

/**
 * Iterator.asSequence yields a sequence that can be iterated only once.
 */
fun dateRangeAsSequence(start: LocalDate, end: LocalDate, inclusive: Boolean): Sequence<LocalDate> =
    dateRangeAsIterator(start, end, inclusive).asSequence()

/**
 * The flow captures a single iterator, so only the first collection emits dates.
 */
fun dateRangeAsFlow(start: LocalDate, end: LocalDate, inclusive: Boolean): Flow<LocalDate> =
    dateRangeAsIterator(start, end, inclusive).asFlow()

fun instantRangeAsIterator(start: Instant, end: Instant, inclusive: Boolean, duration: Duration): Iterator<Instant> =
    InstantIterator(start, end, inclusive, duration)

fun instantRangeAsSequence(start: Instant, end: Instant, inclusive: Boolean, duration: Duration): Sequence<Instant> =
    instantRangeAsIterator(start, end, inclusive, duration).asSequence()

fun instantRangeAsFlow(start: Instant, end: Instant, inclusive: Boolean, duration: Duration): Flow<Instant> =
    instantRangeAsIterator(start, end, inclusive, duration).asFlow()

/**
 * Removes only Saturdays and Sundays and is lazy. Other non-trading days pass through.
 */
fun Sequence<LocalDate>.filterNotWeekend(): Sequence<LocalDate> =
    this.filter { it.dayOfWeek !in arrayOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) }

fun Flow<LocalDate>.filterNotWeekend(): Flow<LocalDate> =
    this.filter { it.dayOfWeek !in arrayOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) }

// Joined from 005_common Date.kt (its other functions stand above): formatting and parsing with a pattern.
fun LocalDate.toString(pattern: String, locale: Locale = Locale.getDefault()): String =
    DateTimeFormatter.ofPattern(pattern, locale).format(toJavaLocalDate())
/**
 * A fresh formatter is built on each call. The locale affects text fields such as MMM month names.
 * A mismatched input throws DateTimeParseException.
 */
fun String.toLocalDate(pattern: String, locale: Locale = Locale.getDefault()): LocalDate {
    return JLocalDate.parse(this, DateTimeFormatter.ofPattern(pattern, locale)).toKotlinLocalDate()
}

fun LocalDateTime.toString(pattern: String, locale: Locale = Locale.getDefault()): String =
    DateTimeFormatter.ofPattern(pattern, locale).format(toJavaLocalDateTime())

fun String.toLocalDateTime(pattern: String, locale: Locale = Locale.getDefault()): LocalDateTime {
    return JLocalDateTime.parse(this, DateTimeFormatter.ofPattern(pattern, locale)).toKotlinLocalDateTime()
}

/**
 * A pattern that asks for date fields such as yyyy fails here, because a LocalTime has no date.
 */
fun LocalTime.toString(pattern: String, locale: Locale = Locale.getDefault()): String =
    DateTimeFormatter.ofPattern(pattern, locale).format(toJavaLocalTime())

fun String.toLocalTime(pattern: String, locale: Locale = Locale.getDefault()): LocalTime {
    return JLocalTime.parse(this, DateTimeFormatter.ofPattern(pattern, locale)).toKotlinLocalTime()
}
