/*
 * Logs a list of lot differences grouped by kind: each hard kind gets its own warning with up to
 * three examples, while all soft kinds share one info line with per-kind counts.
 */
package com.weldenor.trading.lot.business.pnl.lots

import mu.KLogger

/**
 * Protokolliert das Lot-Audit-Ergebnis kompakt: harte Befunde als Warnung,
 * fachliche Hinweise als Info-Zusammenfassung.
 */
fun List<LotDifference>.logSummary(logger: KLogger) {
    if (isEmpty()) return
    val byKind = groupBy { it.kind }
    // Kinds are sorted by their natural order, which fixes the order of the warnings; with 5
    // items, three examples are printed, then an ellipsis.
    byKind.filterKeys { it.hard }.toSortedMap().forEach { (kind, items) ->
        val examples = items.take(3).joinToString("; ") { "${it.tradeName}: ${it.detail}" }
        val more = if (items.size > 3) " …" else ""
        logger.warn { "Lot-Audit $kind: ${items.size} Befunde – $examples$more" }
    }
    val soft = byKind.filterKeys { !it.hard }.toSortedMap()
    if (soft.isNotEmpty()) {
        logger.info {
            "Lot-Audit fachliche Hinweise: " + soft.entries.joinToString(", ") {
                "${it.key}=${it.value.size}"
            }
        }
    }
}
