package com.weldenor.trading.lot.relayclient.form

import com.weldenor.trading.lot.relayclient.model.RemoteText

import kotlin.math.floor

import kotlinx.datetime.LocalTime

/**
 * Messages give the German wording first and the English second.
 */
private val REQUIRED = RemoteText("Pflichtfeld", "Required")

private val INVALID_NUMBER = RemoteText("Keine gültige Zahl", "Not a valid number")

private val INVALID_INTEGER = RemoteText("Keine gültige ganze Zahl", "Not a valid integer")

private val INVALID_TIME = RemoteText("Keine gültige Uhrzeit", "Not a valid time")

private val SELECT_ACCOUNT = RemoteText("Konto wählen", "Select account")

private val SELECT_ZONE = RemoteText("Zone (Bull/Bear) wählen", "Select zone (bull/bear)")

private val UNSUPPORTED =
    RemoteText(
        "Diese Strategie lässt sich mit dieser App-Version nicht starten.",
        "This strategy cannot be started with this app version.",
    )

/**
 * Null and false both yield "false", so an unset flag becomes an explicit false.
 */
private fun flag(value: Boolean?): String =
    if (value == true) {
        "true"
    } else {
        "false"
    }

/** Number text; whole values render without a trailing `.0`. */
private fun Double.fmt(): String =
    if (this == floor(this) && !this.isInfinite()) this.toLong().toString() else this.toString()

/**
 * Hours and minutes are zero-padded and seconds are dropped, e.g. 9:05:30 becomes "09:05".
 */
private fun LocalTime.hhmm(): String =
    "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
