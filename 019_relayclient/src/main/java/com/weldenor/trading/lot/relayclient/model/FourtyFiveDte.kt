/*
 * Checks a 45-DTE draft without changing it. It verifies the schema version, the quantity range
 * and the confirmation contract count, then, when options are given, whether the selected account
 * is still offered, and finally adds the checklist-gate errors. Every check runs and feeds one
 * list, so an empty result means no findings.
 */
package com.weldenor.trading.lot.relayclient.model

/** `StrategyId("fourtyFiveDte")`. */
val FOURTY_FIVE_DTE_STRATEGY_ID = StrategyId("fourtyFiveDte")

/** `FourtyFiveDteParams.schemaVersion`, die der Controller spricht. */
const val FOURTY_FIVE_DTE_SCHEMA_VERSION: Int = 1

/**
 * Read-only-Vorprüfung von Entwürfen für die 45-DTE-Strategie: Format-, Stale-Option- und
 * Checklisten-Prüfungen.
 */
fun validateFourtyFiveDte(params: FourtyFiveDteParams, options: FourtyFiveDteOptions?): List<ValidationError> {
    // Errors are collected rather than returned early, so the caller sees every problem in one
    // pass.
    val errors = mutableListOf<ValidationError>()

    // Only version 1 passes. A draft with schemaVersion 2 gets UNSUPPORTED_SCHEMA, and the
    // remaining checks still run on it.
    if (params.schemaVersion != FOURTY_FIVE_DTE_SCHEMA_VERSION) {
        errors += ValidationError(
            "schemaVersion",
            "Unbekannte schemaVersion ${params.schemaVersion} (unterstützt: $FOURTY_FIVE_DTE_SCHEMA_VERSION) — Controller-App aktualisieren",
            code = ValidationCode.UNSUPPORTED_SCHEMA,
            messageText = RemoteText(
                "Unbekannte schemaVersion ${params.schemaVersion} (unterstützt: " +
                    "$FOURTY_FIVE_DTE_SCHEMA_VERSION) — Controller-App aktualisieren",
                "Unknown schemaVersion ${params.schemaVersion} (supported: $FOURTY_FIVE_DTE_SCHEMA_VERSION)" +
                    " — update the controller app",
            ),
        )
    }
    // Quantity 1..10000.
    if (params.quantity !in 1..10000) {
        errors += ValidationError(
            "quantity",
            "Anzahl muss zwischen 1 und 10000 liegen",
            messageText = RemoteText(
                "Anzahl muss zwischen 1 und 10000 liegen",
                "Quantity must be between 1 and 10000",
            ),
        )
    }

    // A null list skips this check. A list with one or three contracts fails it.
    if (params.expectedContracts != null && params.expectedContracts.size != 2) {
        errors += ValidationError(
            "expectedContracts",
            "Bestätigung muss genau zwei Kontrakte (Call + Put) enthalten",
            messageText = RemoteText(
                "Bestätigung muss genau zwei Kontrakte (Call + Put) enthalten",
                "Confirmation must contain exactly two contracts (call + put)",
            ),
        )
    }

    if (options != null) {
        // none is true on an empty list, so with no accounts offered any accountId is flagged as
        // stale.
        if (options.accounts.none { it.id == params.accountId }) {
            errors += ValidationError(
                "accountId",
                "Das gewählte Konto ist nicht (mehr) verfügbar — Auswahl neu laden",
                code = ValidationCode.STALE_OPTION,
                messageText = RemoteText(
                    "Das gewählte Konto ist nicht (mehr) verfügbar — Auswahl neu laden",
                    "The selected account is not (or no longer) available — reload the selection",
                ),
            )
        }
    }
    // The options object serves as the gates because FourtyFiveDteOptions implements
    // ChecklistGates. A null value is passed through unchanged even when the account check was
    // skipped.
    errors += checklistGateErrors(
        ignorePreconditions = params.ignorePreconditions,
        waitForWindow = params.waitForWindow,
        gates = options,
    )
    return errors
}
