/*
 * Defines the 4-DTE strategy identity and wire schema version, and validates client-side
 * parameters against them. validateFourDte gathers every failing check into one list rather than
 * stopping at the first, so an empty list means the parameters passed. Null options skip the
 * account check and are passed on unchanged to the gate check.
 */
package com.weldenor.trading.lot.relayclient.model

/** 4-DTE: Identity + Wire-Versions-Konstante. */
val FOUR_DTE_STRATEGY_ID = StrategyId("fourDte")

/**
 * validateFourDte rejects params carrying any other schemaVersion with UNSUPPORTED_SCHEMA.
 */
const val FOUR_DTE_SCHEMA_VERSION = 1

/**
 * Client-seitige Validierung der 4-DTE-Schlüsselwerte + Gate-Prüfung der
 * lokalen Checkliste.
 */
fun validateFourDte(
    params: FourDteParams,
    options: FourDteOptions?,
): List<ValidationError> = buildList {
    // A version mismatch is reported, but the remaining checks still run.
    if (params.schemaVersion != FOUR_DTE_SCHEMA_VERSION) {
        add(ValidationError(
            "schemaVersion",
            "Unbekannte schemaVersion ${params.schemaVersion} " +
                "(unterstützt: $FOUR_DTE_SCHEMA_VERSION) — Controller-App aktualisieren",
            ValidationCode.UNSUPPORTED_SCHEMA,
            RemoteText(
                de = "Unbekannte schemaVersion ${params.schemaVersion} " +
                    "(unterstützt: $FOUR_DTE_SCHEMA_VERSION) — Controller-App aktualisieren",
                en = "Unknown schemaVersion ${params.schemaVersion} " +
                    "(supported: $FOUR_DTE_SCHEMA_VERSION) — update the controller app",
            ),
        ))
    }
    // The range is inclusive, so 1 and 10000 pass while 0 and 10001 fail.
    if (params.quantity !in 1..10_000) {
        add(ValidationError(
            "quantity",
            "Anzahl muss zwischen 1 und 10000 liegen",
            messageText = RemoteText(
                de = "Anzahl muss zwischen 1 und 10000 liegen",
                en = "Quantity must be between 1 and 10000",
            ),
        ))
    }
    // An empty accounts list always yields STALE_OPTION here.
    if (options != null && options.accounts.none { it.id == params.accountId }) {
        add(ValidationError(
            "accountId",
            "Das gewählte Konto ist nicht (mehr) verfügbar — Auswahl neu laden",
            ValidationCode.STALE_OPTION,
            RemoteText(
                de = "Das gewählte Konto ist nicht (mehr) verfügbar — Auswahl neu laden",
                en = "The selected account is not (or no longer) available — reload the selection",
            ),
        ))
    }
    // Gate errors are appended last, after the field errors.
    addAll(checklistGateErrors(
        ignorePreconditions = params.ignorePreconditions,
        waitForWindow = params.waitForWindow,
        gates = options,
    ))
}
