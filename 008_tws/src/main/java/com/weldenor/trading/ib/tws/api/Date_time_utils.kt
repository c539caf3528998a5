package com.weldenor.trading.ib.tws.api

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

// Zusätzliche Eingabeformate mit Leerzeichen zwischen Datum und Uhrzeit, mit bzw. ohne Zeitzone.
private val SPACE_WITH_TZ = Regex(
    """^(\d{4})(\d{2})(\d{2})\s+(\d{2}):(\d{2}):(\d{2})\s+([A-Za-z0-9_/\-+]+)$"""
)
private val SPACE_NO_TZ = Regex(
    """^(\d{4})(\d{2})(\d{2})\s+(\d{2}):(\d{2}):(\d{2})$"""
)

/**
 * Konvertiert einen String in Interactive-Brokers-Zeit in einen [Instant].
 *
 * Unterstützte Formate (nach Entfernen umgebender Leerzeichen):
 * - `yyyyMMdd-HH:mm:ss` wird als UTC interpretiert.
 * - `yyyyMMdd HH:mm:ss Zone/Id` wird in der angegebenen Zeitzone interpretiert.
 * - `yyyyMMdd HH:mm:ss` wird in der Systemzeitzone interpretiert.
 *
 * Zwischen Datum, Uhrzeit und Zeitzone sind ein oder mehrere Leerzeichen zulässig.
 */
public fun String.fromTwsToInstant(): Instant {
    // Trimming makes leading or trailing blanks acceptable, but the error message still shows the
    // untrimmed input.
    val src = trim()

    // Format mit Bindestrich, UTC ...
    TwsLocalDateTimeFormat.WITH_DASH.regex.matchEntire(src)?.destructured
        ?.let { (y, mo, d, h, mi, s) ->
            return LocalDateTime(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), s.toInt())
                .toInstant(TimeZone.UTC)
        }

    // ... mit Leerzeichen und Zeitzone ...
    SPACE_WITH_TZ.matchEntire(src)?.destructured?.let { (y, mo, d, h, mi, s, tz) ->
        val ldt = LocalDateTime(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), s.toInt())
        // An unknown zone ID makes TimeZone.of throw instead of reaching the
        // IllegalArgumentException below.
        return ldt.toInstant(TimeZone.of(tz))
    }

    // ... mit Leerzeichen ohne Zeitzone -> Systemzeitzone.
    SPACE_NO_TZ.matchEntire(src)?.destructured?.let { (y, mo, d, h, mi, s) ->
        val ldt = LocalDateTime(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), s.toInt())
        // The result depends on the host's time zone, so the same string yields different instants
        // on differently configured machines.
        return ldt.toInstant(TimeZone.currentSystemDefault())
    }

    // Reached only when none of the three patterns match; digit groups that match but form an
    // impossible date throw from the LocalDateTime constructor instead.
    throw IllegalArgumentException(
        "'$this' ist keine gültige IB-Zeitangabe. Erwartet 'yyyyMMdd-HH:mm:ss' " +
            "oder 'yyyyMMdd HH:mm:ss [TimeZone]'."
    )
}

/**
 * Konvertiert einen [Instant] in einen IB-Zeit-String. Ohne [timeZone] wird UTC im Format
 * `yyyyMMdd-HH:mm:ss` verwendet; mit [timeZone] wird der Instant vorher in diese Zeitzone
 * umgesetzt und die Zeitzone angehängt.
 *
 * Format mit Zeitzone: `yyyyMMdd HH:mm:ss Zone/Id`.
 */
public fun Instant.toTwsString(timeZone: TimeZone? = null): String =
    if (timeZone != null) buildString {
        // The date and time come from the target zone, so the same Instant gives different digits
        // per zone, e.g. 12:00 UTC becomes 08:00 in a UTC-4 zone.
        append(toLocalDateTime(timeZone).toTwsString(TwsLocalDateTimeFormat.SINGLE_SPACE))
        append(' ')
        // The zone's own string form is appended so fromTwsToInstant can read it back through
        // TimeZone.of.
        append(timeZone.toString())
    } else {
        toLocalDateTime(TimeZone.UTC).toTwsString(TwsLocalDateTimeFormat.WITH_DASH)
    }

/**
 * Parst einen String im angegebenen [TwsLocalDateTimeFormat] in ein [LocalDateTime].
 */
public fun String.toLocalDateTime(format: TwsLocalDateTimeFormat): LocalDateTime {
    // Destructuring takes the first six groups; the format regex must yield at least six groups in
    // year to second order.
    val (sYear, sMonth, sDay, sHour, sMinute, sSecond) = format.regex.matchEntire(this)
        ?.destructured ?: throw IllegalArgumentException(
        "'$this' ist nicht im TwsDateTimeFormat $format."
    )

    return LocalDateTime(
        sYear.toInt(),
        sMonth.toInt(),
        sDay.toInt(),
        sHour.toInt(),
        sMinute.toInt(),
        sSecond.toInt(),
    )
}

/**
 * Formatiert dieses [LocalDateTime] im angegebenen [TwsLocalDateTimeFormat].
 */
public fun LocalDateTime.toTwsString(format: TwsLocalDateTimeFormat): String {
    // The year is not padded here, unlike toTwsMonthString, so years below 1000 give fewer than
    // four digits.
    val year = year.toString() +
            if (format == TwsLocalDateTimeFormat.WITH_DOT_ZERO || format == TwsLocalDateTimeFormat.DEFAULT) "-"
            else ""
    val month = month.number.toString().padStart(2, '0') +
            if (format == TwsLocalDateTimeFormat.WITH_DOT_ZERO || format == TwsLocalDateTimeFormat.DEFAULT) "-"
            else ""
    val day = day.toString().padStart(2, '0') +
            when (format) {
                TwsLocalDateTimeFormat.WITH_DOT_ZERO,
                TwsLocalDateTimeFormat.SINGLE_SPACE,
                TwsLocalDateTimeFormat.DEFAULT -> " "
                // The when lists every format without an else, so a new enum value fails to
                // compile until its separator is added here.
                TwsLocalDateTimeFormat.DOUBLE_SPACE -> "  "
                TwsLocalDateTimeFormat.WITHOUT_SPACE -> ""
                TwsLocalDateTimeFormat.WITH_DASH -> "-"
            }
    val time = hour.toString().padStart(2, '0') + ":" +
            minute.toString().padStart(2, '0') + ":" +
            second.toString().padStart(2, '0') +
            if (format == TwsLocalDateTimeFormat.WITH_DOT_ZERO) ".0" else ""

    // Example: 2024-03-07 09:05:03 gives "20240307-09:05:03" with WITH_DASH and "2024-03-07
    // 09:05:03" with DEFAULT.
    return year + month + day + time
}

/**
 * Konvertiert [LocalDate] in das von IB genutzte Zeitformat `yyyyMMdd`.
 */
public fun LocalDate.toTwsString(): String = toTwsMonthString() +
        day.toString().padStart(2, '0')

/**
 * Konvertiert [LocalDate] in das von IB genutzte Kurz-Zeitformat `yyyyMM`.
 */
public fun LocalDate.toTwsMonthString(): String = year.toString().padStart(4, '0') +
        month.number.toString().padStart(2, '0')

/**
 * Reduziert TWS-Datum/Zeitangaben auf das Segment vor dem ersten Leerzeichen bzw. Bindestrich.
 * `null` oder leere Eingaben werden unverändert zurückgegeben.
 */
internal fun String?.toTwsRequestDate(): String? =
    if (this == null || isBlank()) this else takeWhile { it != ' ' && it != '-' }

/**
 * Parst einen String im IB-Format `yyyyMMdd` in ein [LocalDate].
 */
public fun String.fromTwsToLocalDate(): LocalDate =
    if (length == 8) LocalDate(
        substring(0..3).toInt(), // year
        substring(4..5).toInt(), // month
        substring(6..7).toInt(), // day of month
    ) else throw IllegalArgumentException("'$this' ist kein Datum im Format YYYYMMDD.")

/**
 * Parst einen String im IB-Format `yyyyMM` in ein [LocalDate] am Monatsersten.
 */
public fun String.fromTwsToLocalDateMonth(): LocalDate =
    if (length == 6) LocalDate(
        substring(0..3).toInt(), // year
        substring(4..5).toInt(), // month
        1, // day of month
    ) else throw IllegalArgumentException("'$this' ist kein Datum im Format YYYYMM.")

/**
 * Parst einen String im IB-Format `hhmm` in eine [LocalTime].
 */
public fun String.fromTwsToLocalTime(): LocalTime =
    if (length == 4) LocalTime(
        substring(0, 2).toInt(), // hour
        substring(2, 4).toInt(), // minute
    ) else throw IllegalArgumentException("'$this' ist keine Uhrzeit im Format hhmm.")
