/*
 * Turns a strategy's parameter object into a one-line German summary for display, choosing the
 * text by the object's runtime type. Each non-null branch builds its string with buildString. It
 * starts with the account and ends with whether orders go live to the exchange or stay staged.
 * Account IDs and contract names pass through sanitizeLabel before they are appended. Quantities,
 * times, zones, capital and source values are appended as they are. Null parameters yield an empty
 * string.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.protocol.sanitizeLabel
import com.weldenor.trading.lot.relayclient.model.EgsParams
import com.weldenor.trading.lot.relayclient.model.FourDteParams
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteParams
import com.weldenor.trading.lot.relayclient.model.MmsParams
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMParams
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams
import com.weldenor.trading.lot.relayclient.model.OpeningStockParams
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorParams
import com.weldenor.trading.lot.relayclient.model.StrategyParams

/**
 * The when is used as an expression and has no else branch, so it must cover every StrategyParams
 * subtype; a new subtype needs its own branch here before the code compiles.
 */
fun renderParamsSummary(params: StrategyParams?): String = when (params) {
    null -> ""
    is MmsParams -> buildString {
        // Example: quantity 2, zoneStart 10, zoneEnd 20, maxSignals 3 and transmit off give ",
        // Anzahl 2, Zone <zone> 10..20, <start>-<end>, max. 3 Signale, nur staged (kein Transmit)"
        // after the account part.
        append("Konto ").append(sanitizeLabel(params.accountId))
        append(", Anzahl ").append(params.quantity)
        append(", Zone ").append(params.zone).append(' ')
            .append(params.zoneStart).append("..").append(params.zoneEnd)
        append(", ").append(params.startTime).append('-').append(params.endTime)
        // maxSignals==null == unbegrenzte Signale
        append(params.maxSignals?.let { ", max. $it Signale" } ?: ", Signale unbegrenzt")
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }

    is OpeningPutParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId))
        append(", Anzahl ").append(params.quantity)
        // Optional flags add a fragment only when true, so a false flag leaves no trace in the
        // text.
        if (params.waitForWindow) append(", wartet bis 10:30 NY")
        if (params.ignorePreconditions) append(", PreCheck übersprungen")
        params.expectedContract?.let { append(", bestätigter Kontrakt ").append(sanitizeLabel(it)) }
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }

    is OpeningPutIWMParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId))
        append(", Anzahl ").append(params.quantity)
        if (params.waitForWindow) append(", wartet bis 10:25 NY")
        if (params.ignorePreconditions) append(", PreCheck übersprungen")
        // takeIf drops an empty list as well as null, so the contract label appears only when
        // there are contracts; several contracts are joined with " / ".
        params.expectedContracts?.takeIf { it.isNotEmpty() }?.let {
            append(", bestätigte Kontrakte ").append(it.joinToString(" / ") { contract -> sanitizeLabel(contract) })
        }
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }

    is FourDteParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId))
        append(", Anzahl ").append(params.quantity)
        if (params.waitForWindow) append(", wartet bis 09:32 NY")
        if (params.ignorePreconditions) append(", PreCheck übersprungen")
        params.expectedContract?.let { append(", bestätigter Kontrakt ").append(sanitizeLabel(it)) }
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }

    is FourtyFiveDteParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId))
        append(", Anzahl ").append(params.quantity)
        if (params.waitForWindow) append(", wartet bis 09:32 NY")
        if (params.ignorePreconditions) append(", PreCheck übersprungen")
        // There is no isNotEmpty check here, so an empty list still appends the label with no
        // contracts after it.
        params.expectedContracts?.let {
            append(", bestätigte Kontrakte ").append(it.joinToString(" / ") { contract -> sanitizeLabel(contract) })
        }
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }

    is SpxIronCondorParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId))
        append(", Anzahl ").append(params.quantity)
        if (params.waitForWindow) append(", zeitgesteuert 10:25/10:30 NY")
        if (params.ignorePreconditions) append(", PreCheck übersprungen")
        // Only the iron condor branch reports manual release.
        if (params.manualRelease) append(", manuelle Freigabe")
        params.expectedContracts?.let {
            append(", bestätigte Kontrakte ").append(it.joinToString(" / ") { contract -> sanitizeLabel(contract) })
        }
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }

    is EgsParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId))
        append(", Kapital ").append(params.capital).append(" USD")
        // Only the number of selected actions is shown, not their IDs.
        append(", ").append(params.selectedActionIds.size).append(" Aktionen")
        append(", Quelle ").append(params.source)
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }

    is OpeningStockParams -> buildString {
        append("Konto ").append(sanitizeLabel(params.accountId))
        // The "$" right before the closing quote is a literal dollar sign, not a string template.
        append(", Marktwert $").append(params.targetMarketValue).append("/Position")
        append(", Top-").append(params.topN)
        append(if (params.transmitToExchange) ", LIVE an Börse" else ", nur staged (kein Transmit)")
    }
}
