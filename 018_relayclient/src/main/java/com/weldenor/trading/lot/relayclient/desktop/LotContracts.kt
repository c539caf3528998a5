/*
 * Builds a one-line, human-readable German summary of a strategy's parameters by matching the
 * concrete params subtype and appending fixed phrases and field values to a StringBuilder. Account
 * IDs and contract labels pass through sanitizeLabel, while numbers, times and other fields are
 * appended in their string form. A null input yields an empty string, and every non-null branch
 * ends with the live-versus-staged transmit phrase.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.protocol.sanitizeLabel
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemParams
import com.weldenor.trading.lot.relayclient.model.FourDteParams
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteParams
import com.weldenor.trading.lot.relayclient.model.MmsParams
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams
import com.weldenor.trading.lot.relayclient.model.OpeningStockParams
import com.weldenor.trading.lot.relayclient.model.StrategyParams

/**
 * Person-lesbare Zusammenfassung der Strategie-Parameter. Konto- und
 * Kontraktangaben werden vor der Ausgabe sanitisiert.
 */
fun renderParamsSummary(params: StrategyParams?): String = when (params) {
    // Returning an empty string instead of throwing lets callers show no summary when there are no
    // parameters.
    null -> ""
    is MmsParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId.value))
        append(", Anzahl ").append(params.quantity)
        append(", Zone ").append(params.zone).append(' ')
        // Example: zoneStart 100 and zoneEnd 110 render as "100..110", right after the zone value
        // and a space.
        append(params.zoneStart).append("..").append(params.zoneEnd)
        append(", ").append(params.startTime).append('-').append(params.endTime)
        // The let block returns the builder, so the elvis fallback runs only when maxSignals is
        // null; maxSignals 3 gives ", max. 3 Signale".
        params.maxSignals?.let { append(", max. ").append(it).append(" Signale") }
            ?: append(", Signale unbegrenzt")
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }
    is OpeningPutParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId.value))
        append(", Anzahl ").append(params.quantity)
        // The window time is fixed text in this string and is not read from the params.
        if (params.waitForWindow) append(", wartet bis 10:30 NY")
        if (params.ignorePreconditions) append(", PreCheck übersprungen")
        params.expectedContract?.let { append(", bestätigter Kontrakt ").append(sanitizeLabel(it)) }
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }
    is FourDteParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId.value))
        append(", Anzahl ").append(params.quantity)
        if (params.waitForWindow) append(", wartet bis 09:32 NY")
        if (params.ignorePreconditions) append(", PreCheck übersprungen")
        params.expectedContract?.let { append(", bestätigter Kontrakt ").append(sanitizeLabel(it)) }
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }
    is FourtyFiveDteParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId.value))
        append(", Anzahl ").append(params.quantity)
        if (params.waitForWindow) append(", wartet bis 09:32 NY")
        if (params.ignorePreconditions) append(", PreCheck übersprungen")
        // A null list adds nothing; otherwise each label is sanitized and joined with " / ", so
        // two contracts give "A / B", and an empty list leaves the prefix with nothing after it.
        params.expectedContracts?.let {
            append(", bestätigte Kontrakte ").append(it.joinToString(" / ") { c -> sanitizeLabel(c) })
        }
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }
    is EquityGrowthSystemParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId.value))
        append(", Kapital ").append(params.capital)
        // Only the number of selected action IDs appears, not the IDs themselves.
        append(", ").append(params.selectedActionIds.size).append(" Aktionen")
        append(", Quelle ").append(params.source)
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }
    is OpeningStockParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId.value))
        // The dollar sign is literal because no identifier follows it, so 5000 renders as ",
        // Marktwert $5000/Position".
        append(", Marktwert $").append(params.targetMarketValue).append("/Position")
        append(", Top-").append(params.topN)
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }
}
