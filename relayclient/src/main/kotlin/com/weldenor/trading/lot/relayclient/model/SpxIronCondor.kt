/*
 * Defines the spxIronCondor strategy: its wire id, its supported schema version, the limits on
 * remote activation, and its validator. The bounds and the validator follow the same pattern as
 * the other strategies. Bounds cap quantity and transmit, validation checks the schema, quantity
 * range and stale account, and then checklist gate errors are appended. All results are gathered
 * into lists, not thrown.
 */
package com.weldenor.trading.lot.relayclient.model

/** Relay-`strategyId` der SPX-Iron-Condor-Strategie. */
val SPX_IRON_CONDOR_STRATEGY_ID: StrategyId = StrategyId("spxIronCondor")

/** Unterstützte `spxIronCondor` schemaVersion. */
const val SPX_IRON_CONDOR_SCHEMA_VERSION = 1

/** Grenzen für Remote-Aktivierungen: Quantity-Deckel und Transmit-Freigabe. */
data class SpxIronCondorBounds(
    val maxQuantity: Int? = 10,
    val allowTransmitToExchange: Boolean = false,
) : ParamsBounds<SpxIronCondorParams> {
    /**
     * The German strings come from violationsText, so the two outputs cannot diverge.
     */
    override fun violations(params: SpxIronCondorParams): List<String> = violationsText(params).map { it.de }

    override fun violationsText(params: SpxIronCondorParams): List<RemoteText> = buildList {
        // With the default cap of 10, a quantity of 11 is one violation and 10 passes. A null cap
        // turns the check off.
        if (maxQuantity != null && params.quantity > maxQuantity) add(
            RemoteText(
                "quantity ${params.quantity} überschreitet das Limit $maxQuantity",
                "quantity ${params.quantity} exceeds the limit $maxQuantity",
            ),
        )
        // A transmitting activation is refused unless the bounds explicitly allow it.
        if (params.transmitToExchange && !allowTransmitToExchange) add(
            RemoteText(
                "transmitToExchange ist für Remote-Aktivierungen nicht freigegeben",
                "transmitToExchange is not enabled for remote activations",
            ),
        )
    }
}

/** Validierung: schemaVersion, Stückzahl (1…1000), veraltetes Konto (nur mit [options]) und Checklisten-Gates. */
fun validateSpxIronCondor(params: SpxIronCondorParams, options: SpxIronCondorOptions?): List<ValidationError> = buildList {
    if (params.schemaVersion != SPX_IRON_CONDOR_SCHEMA_VERSION) {
        val text = RemoteText(
            "Unbekannte schemaVersion ${params.schemaVersion} " +
                "(unterstützt: $SPX_IRON_CONDOR_SCHEMA_VERSION) — Controller-App aktualisieren",
            "Unknown schemaVersion ${params.schemaVersion} " +
                "(supported: $SPX_IRON_CONDOR_SCHEMA_VERSION) — update the controller app",
        )
        add(ValidationError("schemaVersion", text.de, ValidationCode.UNSUPPORTED_SCHEMA, text))
    }
    // The range is inclusive, so 1 and 1000 pass while 0 and 1001 fail. This is separate from the
    // bounds cap, which is usually lower.
    if (params.quantity !in 1..1000) {
        val text = RemoteText("Anzahl muss zwischen 1 und 1000 liegen", "Quantity must be between 1 and 1000")
        add(ValidationError("quantity", text.de, messageText = text))
    }
    // Runs only when options are given. An account missing from them is reported as a stale
    // choice.
    if (options != null && options.accounts.none { it.id == params.accountId }) {
        val text = RemoteText(
            "Das gewählte Konto ist nicht (mehr) verfügbar — Auswahl neu laden",
            "The selected account is not (or no longer) available — reload the selection",
        )
        add(ValidationError("accountId", text.de, ValidationCode.STALE_OPTION, text))
    }
    // Checklist gate errors come last and are passed the raw flags and the options, which may be
    // null.
    addAll(checklistGateErrors(params.ignorePreconditions, params.waitForWindow, options))
}
