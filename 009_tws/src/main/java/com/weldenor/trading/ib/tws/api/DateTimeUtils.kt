package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.common.toString
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** Erkennt einen Zeitstring "yyyyMMdd HH:mm:ss TZ" mit beliebig vielen Leerzeichen als Trenner. */
private val SPACE_WITH_TZ = Regex("^(\\d{4})(\\d{2})(\\d{2})\\s+(\\d{2}):(\\d{2}):(\\d{2})\\s+([A-Za-z0-9_/\\-+]+)$")

/** Erkennt einen Zeitstring "yyyyMMdd HH:mm:ss" ohne Zeitzone mit beliebig vielen Leerzeichen als Trenner. */
private val SPACE_NO_TZ = Regex("^(\\d{4})(\\d{2})(\\d{2})\\s+(\\d{2}):(\\d{2}):(\\d{2})$")


/**
 * Wandelt einen von TWS gelieferten Zeitstempel in einen [Instant] um.
 *
 * Unterstützte Formate:
 * - "yyyyMMdd-HH:mm:ss", z.B. "20241217-15:30:00" (wird als UTC interpretiert)
 * - "yyyyMMdd HH:mm:ss TZ", z.B. "20241217 09:35:00 US/Eastern" oder "20250411 03:00:00 Europe/Zurich"
 * - "yyyyMMdd HH:mm:ss" ohne Zeitzone (wird in der Systemzeitzone interpretiert)
 */
fun String.fromTwsToInstant(): Instant {
    val trimmed = this.trim()
    // The dash format is tried first because it is never ambiguous with the space formats; it is
    // always read as UTC.
    TwsLocalDateTimeFormat.WITH_DASH.regex.matchEntire(trimmed)?.destructured?.let { (year, month, day, hour, minute, second) ->
        return LocalDateTime(year.toInt(), month.toInt(), day.toInt(), hour.toInt(), minute.toInt(), second.toInt())
            .toInstant(TimeZone.UTC)
    }

    SPACE_WITH_TZ.matchEntire(trimmed)?.destructured?.let { (year, month, day, hour, minute, second, timeZone) ->
        val timeZone = TimeZone.of(timeZone)
        val ldt = LocalDateTime(year.toInt(), month.toInt(), day.toInt(), hour.toInt(), minute.toInt(), second.toInt())
        return ldt.toInstant(timeZone)
    }

    SPACE_NO_TZ.matchEntire(trimmed)?.destructured?.let { (year, month, day, hour, minute, second) ->
        val ldt = LocalDateTime(year.toInt(), month.toInt(), day.toInt(), hour.toInt(), minute.toInt(), second.toInt())
        // Without a zone the result depends on the machine's zone, e.g. "20241217 09:35:00" gives
        // different instants on two hosts.
        return ldt.toInstant(TimeZone.currentSystemDefault())
    }

    // Month or day out of range (e.g. "20241317-10:00:00") matches the regexes but fails inside
    // LocalDateTime, not here.
    throw IllegalArgumentException("'$this' ist keine gültige IB-Zeitangabe. Erwartet 'yyyyMMdd-HH:mm:ss' oder 'yyyyMMdd HH:mm:ss [TimeZone]'.")
}


/**
 * Konvertiert ein Instant in einen TWS-kompatiblen Zeitstring im Format "yyyyMMdd HH:mm:ss TimeZone".
 * Wenn keine TimeZone angegeben wird, wird UTC im Format "yyyyMMdd-HH:mm:ss" verwendet.
 */
fun Instant.toTwsString(timeZone: TimeZone? = null): String =
    buildString {
        if (timeZone != null) {
            val localDateTime = this@toTwsString.toLocalDateTime(timeZone)
            // The zone is appended separately, e.g. "20241217 09:35:00 US/Eastern", which
            // SPACE_WITH_TZ reads back.
            append(localDateTime.toTwsString(TwsLocalDateTimeFormat.SINGLE_SPACE))
            append(' ')
            append(timeZone)
        } else {
            // UTC → "yyyyMMdd-HH:mm:ss"
            val localDateTime = this@toTwsString.toLocalDateTime(TimeZone.UTC)
            append(localDateTime.toTwsString(TwsLocalDateTimeFormat.WITH_DASH))
        }
    }


/**
 * Konvertiert einen TWS-kompatiblen Zeitstring in ein LocalDateTime.
 * Erwartet das durch [format] vorgegebene Format.
 */
fun String.toLocalDateTime(format: TwsLocalDateTimeFormat): LocalDateTime =
    format.regex.matchEntire(this)?.destructured?.let { (sYear, sMonth, sDay, sHour, sMinute, sSecond) ->
        LocalDateTime(sYear.toInt(), sMonth.toInt(), sDay.toInt(), sHour.toInt(), sMinute.toInt(), sSecond.toInt())
    } ?: throw IllegalArgumentException("'$this' ist nicht im TwsDateTimeFormat $format.")


/**
 * Konvertiert ein LocalDateTime in einen TWS-kompatiblen Zeitstring im durch [format] vorgegebenen Format.
 */
fun LocalDateTime.toTwsString(format: TwsLocalDateTimeFormat): String {
    return buildString {
        // yyyy
        append(this@toTwsString.year)

        // "-" optional
        if (format == TwsLocalDateTimeFormat.WITH_DOT_ZERO || format == TwsLocalDateTimeFormat.DEFAULT) {
            // Only DEFAULT and WITH_DOT_ZERO separate date parts, e.g. "2024-12-17 15:30:00.0" for
            // WITH_DOT_ZERO.
            append('-')
        }
        // MM
        append(this@toTwsString.month.number.toString().padStart(2, '0'))

        // "-" optional
        if (format == TwsLocalDateTimeFormat.WITH_DOT_ZERO || format == TwsLocalDateTimeFormat.DEFAULT) {
            append('-')
        }

        // dd
        append(this@toTwsString.day.toString().padStart(2, '0'))

        // Trennung zwischen Datum und Uhrzeit
        when (format) {
            TwsLocalDateTimeFormat.SINGLE_SPACE,
            TwsLocalDateTimeFormat.DEFAULT,
            TwsLocalDateTimeFormat.WITH_DOT_ZERO  -> append(' ')
            TwsLocalDateTimeFormat.DOUBLE_SPACE   -> append("  ")
            // With no separator, date and time join, e.g. "2024121715:30:00".
            TwsLocalDateTimeFormat.WITHOUT_SPACE  -> {}
            TwsLocalDateTimeFormat.WITH_DASH      -> append("-")
        }
        // Zeit: HH:mm:ss
        append(this@toTwsString.hour.toString().padStart(2, '0')).append(':')
        append(this@toTwsString.minute.toString().padStart(2, '0')).append(':')
        append(this@toTwsString.second.toString().padStart(2, '0'))
        // The ".0" suffix is a fixed literal; sub-second values are never written.
        if (format == TwsLocalDateTimeFormat.WITH_DOT_ZERO) {
            append(".0")
        }
    }
}


/**
 * Konvertiert ein LocalDate in einen TWS-kompatiblen Datumsstring im Format "yyyyMMdd".
 */
fun LocalDate.toTwsString(): String = this.toString("yyyyMMdd")


/**
 * Konvertiert ein LocalDate in einen TWS-kompatiblen Monatsstring im Format "yyyyMM".
 */
fun LocalDate.toTwsMonthString(): String = this.toString("yyyyMM")


/**
 * Schneidet aus einem TWS-kompatiblen Zeitstring den Datumsteil heraus.
 * Unterstützt Formate wie "20230101", "20230101 00:00:00" und "20230101-00:00:00".
 */
fun String?.toTwsRequestDate(): String? {
    // Null and blank input are returned unchanged rather than mapped to null.
    if (this.isNullOrBlank()) return this

    // Cutting at the first space or dash means a date already written with dashes, e.g.
    // "2023-01-01", yields only "2023".
    val dateEndExclusive = indexOfFirst { it == ' ' || it == '-' }
    return if (dateEndExclusive < 0) {
        this
    } else {
        substring(startIndex = 0, endIndex = dateEndExclusive)
    }
}


/**
 * Konvertiert einen TWS-kompatiblen Datumstring in ein LocalDate.
 * Erwartet das Format: "yyyyMMdd".
 */
fun String.fromTwsToLocalDate(): LocalDate {
    // Only the length is checked; non-digit characters throw NumberFormatException from toInt, and
    // invalid months or days throw from LocalDate.
    if (this.length != 8) {
        throw IllegalArgumentException("'$this' ist kein Datum im Format YYYYMMDD.")
    }

    val year = substring(0..3).toInt()
    val month = substring(4..5).toInt()
    val day = substring(6..7).toInt()

    return LocalDate(year, month, day)
}


/**
 * Konvertiert einen TWS-kompatiblen Datumstring in ein LocalDate am Monatsersten.
 * Erwartet das Format: "yyyyMM".
 */
fun String.fromTwsToLocalDateMonth(): LocalDate {
    if (this.length != 6) {
        throw IllegalArgumentException("'$this' ist kein Datum im Format YYYYMM.")
    }

    val year = substring(0..3).toInt()
    val month = substring(4..5).toInt()

    // The day is fixed to 1, so "202503" becomes the first of March 2025.
    return LocalDate(year, month, 1)
}


/**
 * Konvertiert einen TWS-kompatiblen Zeitstring in ein LocalTime.
 * Erwartet das Format: "hhmm".
 */
fun String.fromTwsToLocalTime(): LocalTime {
    if (this.length != 4) {
        throw IllegalArgumentException("'$this' ist keine Uhrzeit im Format hhmm.")
    }

    val hour = substring(0, 2).toInt()
    val minute = substring(2, 4).toInt()

    // Seconds are always zero; "0930" gives 09:30:00.
    return LocalTime(hour = hour, minute = minute)
}
