@file:JvmName("Upgrade033Kt")

package com.weldenor.trading.lot.business.db.upgrade

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}

/*
 * Alte Notation: /ROOT[@WAEHRUNG]/TRADING_CLASS/EXCHANGE
 * Neue Notation: /TRADING_CLASS[@WAEHRUNG]/EXCHANGE
 */

private const val SEGMENT = "[A-Z0-9]+(?:[.-][A-Z0-9]+)?"
/**
 * The lookarounds stop matches inside longer tokens. A segment may have one internal '.' or '-'
 * part. Example: "/ES@USD/ESM4/CME" becomes "/ESM4@USD/CME".
 */
private val OLD_FAMILY_NOTATION = Regex("(?<![A-Z0-9@.\\-])/(?<root>$SEGMENT)(?<currency>@[A-Z]{3})?/(?<tradingClass>$SEGMENT)/(?<exchange>[A-Z0-9]+(?:\\.[A-Z0-9]+)?)(?![A-Z0-9.\\-])")

/**
 * Schreibt alle Vorkommen der alten Futures-Notation im Text auf die neue Notation um.
 */
fun rewriteFutureNotation(text: String): String =
    OLD_FAMILY_NOTATION.replace(text) { match ->
        "/${match.groups["tradingClass"]!!.value}${match.groups["currency"]?.value.orEmpty()}/${match.groups["exchange"]!!.value}"
        // root entfaellt ersatzlos
    }
