/*
 * Checks opening-put parameters and collects every failure as a ValidationError with German and
 * English text, rather than stopping at the first one. Schema and quantity checks always run, the
 * account check runs only when options are supplied, and the checklist gate errors are appended
 * last.
 */
package com.weldenor.trading.lot.relayclient.model

val OPENING_PUT_STRATEGY_ID: StrategyId = StrategyId("openingPut21")

/** Unterstützte `openingPut` schemaVersion. */
const val OPENING_PUT_SCHEMA_VERSION = 1

/**
 * Validierung: schemaVersion, Stückzahl (1…1000), veraltetes Konto (nur wenn [options] != null)
 * und Checklisten-Gates.
 */
fun validateOpeningPut(params: OpeningPutParams, options: OpeningPutOptions?): List<ValidationError> {
    // An empty returned list means the parameters passed every check.
    val errors = mutableListOf<ValidationError>()
    if (params.schemaVersion != OPENING_PUT_SCHEMA_VERSION) {
        val text = RemoteText(
            "Unbekannte schemaVersion ${params.schemaVersion} " +
                "(unterstützt: $OPENING_PUT_SCHEMA_VERSION) — Controller-App aktualisieren",
            "Unknown schemaVersion ${params.schemaVersion} " +
                "(supported: $OPENING_PUT_SCHEMA_VERSION) — update the controller app",
        )
        // The German text doubles as the plain message string.
        errors += ValidationError("schemaVersion", text.de, ValidationCode.UNSUPPORTED_SCHEMA, text)
    }
    // The range is inclusive, so 1 and 1000 pass while 0 and 1001 fail.
    if (params.quantity !in 1..1000) {
        errors += ValidationError(
            "quantity", "Anzahl muss zwischen 1 und 1000 liegen",
            messageText = RemoteText("Anzahl muss zwischen 1 und 1000 liegen",
                "Quantity must be between 1 and 1000"),
        )
    }

    // Without loaded options there is no account list to compare against, so the stale-account
    // check is skipped.
    if (options != null) {
        if (options.accounts.none { it.id == params.accountId }) {
            val text = RemoteText(
                "Das gewählte Konto ist nicht (mehr) verfügbar — Auswahl neu laden",
                "The selected account is not (or no longer) available — reload the selection",
            )
            errors += ValidationError("accountId", text.de, ValidationCode.STALE_OPTION, text)
        }
    }

    errors += checklistGateErrors(params.ignorePreconditions, params.waitForWindow, options)
    return errors
}
