package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.egs.common.Folio
import com.weldenor.trading.lot.egs.common.Order
import com.weldenor.trading.lot.egs.common.Position

import kotlinx.datetime.toLocalDateTime

/**
 * Führt mehrere Buchstände zu einem zusammen — Positionen und Orders bleiben
 * vollständig, jeder Inhalt wird einmal berücksichtigt. Doppelte Schlüssel
 * erhalten ein Suffix `_n`.
 */
fun mergeFolios(matching: List<Folio>): Folio {
    val positions = mutableMapOf<String, Position>()
    val orders = mutableMapOf<String, Order>()

    // Earlier folios keep their plain keys; later duplicates get a suffix.
    matching.forEach { folio ->
        folio.positions.forEach { (key, value) ->
            positions[uniqueKey(positions.keys, key)] = value
        }
        folio.orders.forEach { (key, value) ->
            orders[uniqueKey(orders.keys, key)] = value
        }
    }

    // With an empty list there is no base, so the result is an empty folio with uptodate false.
    val base = matching.firstOrNull()
    // lastclose und `uptodate` aus dem ersten Folio; ohne lastclose das
    // heutige Datum in New York.
    val lastclose = base?.lastclose
        ?: now().toLocalDateTime(newYorkTimezone).date

    return Folio(
        lastclose = lastclose,
        positions = positions,
        orders = orders,
        uptodate = base?.uptodate ?: false,
    )
}

/** Führt die Folios einer Map zusammen. */
fun mergeFolios(folios: Map<String, Folio>): Folio = mergeFolios(folios.values.toList())

/**
 * A key is never overwritten: "AAPL" taken gives "AAPL_1", and with both taken "AAPL_2".
 */
private fun uniqueKey(existing: Set<String>, key: String): String {
    if (key !in existing) return key
    var counter = 1
    while ("${key}_$counter" in existing) counter++
    return "${key}_$counter"
}
