/*
 * Shared helpers for strategy forms: bilingual validation messages as RemoteText pairs, and
 * renderers that turn booleans, doubles and LocalTime values into form text.
 */
package com.weldenor.trading.lot.relayclient.form

import com.weldenor.trading.lot.relayclient.model.RemoteText

import kotlin.math.floor

import kotlinx.datetime.LocalTime

/**
 * Each message gives the German wording first and the English wording second.
 */
internal val REQUIRED = RemoteText("Pflichtfeld", "Required")

internal val INVALID_NUMBER = RemoteText("Keine gültige Zahl", "Not a valid number")

internal val INVALID_INTEGER = RemoteText("Keine gültige ganze Zahl", "Not a valid integer")

internal val INVALID_TIME = RemoteText("Keine gültige Uhrzeit", "Not a valid time")

internal val SELECT_ACCOUNT = RemoteText("Konto wählen", "Select account")

internal val SELECT_ZONE = RemoteText("Zone (Bull/Bear) wählen", "Select zone (bull/bear)")

internal val UNSUPPORTED =
    RemoteText(
        "Diese Strategie lässt sich mit dieser App-Version nicht starten.",
        "This strategy cannot be started with this app version.",
    )

/**
 * Only an explicit true yields "true"; both false and null render as "false".
 */
internal fun flag(value: Boolean?): String =
    if (value == true) {
        "true"
    } else {
        "false"
    }

/** Number text; whole values render without a trailing `.0`. */
internal fun fmt(value: Double): String =
    if (value == floor(value) && !value.isInfinite()) value.toLong().toString() else value.toString()

/**
 * Zero-pads hour and minute and drops seconds, so 9:05:30 renders as "09:05".
 */
internal fun hhmm(time: LocalTime): String =
    "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
