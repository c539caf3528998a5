/*
 * Validates openingPutIWM activation parameters and collects every failure into one list instead
 * of stopping at the first. Checks run in a fixed order: schema version, quantity range, whether
 * the account is still offered, and then the errors from checklistGateErrors for the preconditions
 * and window flags.
 */
package com.weldenor.trading.lot.relayclient.model

val OPENING_PUT_IWM_STRATEGY_ID = StrategyId("openingPutIWM")
const val OPENING_PUT_IWM_SCHEMA_VERSION = 1

fun validateOpeningPutIWM(
    params: OpeningPutIWMParams,
    options: OpeningPutIWMOptions?,
): List<ValidationError> = buildList {
    // Only exactly version 1 is accepted, so any other value, higher or lower, is flagged as
    // unsupported.
    if (params.schemaVersion != OPENING_PUT_IWM_SCHEMA_VERSION) {
        add(ValidationError(
            "schemaVersion",
            "Unbekannte schemaVersion ${params.schemaVersion} " +
                "(unterstützt: $OPENING_PUT_IWM_SCHEMA_VERSION) — Controller-App aktualisieren",
            ValidationCode.UNSUPPORTED_SCHEMA,
            RemoteText(
                de = "Unbekannte schemaVersion ${params.schemaVersion} " +
                    "(unterstützt: $OPENING_PUT_IWM_SCHEMA_VERSION) — Controller-App aktualisieren",
                en = "Unknown schemaVersion ${params.schemaVersion} " +
                    "(supported: $OPENING_PUT_IWM_SCHEMA_VERSION) — update the controller app",
            ),
        ))
    }
    // The range is inclusive, so 1 and 1000 pass and 0 or 1001 fail. Because messageText is passed
    // by name, this error leaves the code argument at its default.
    if (params.quantity !in 1..1000) {
        add(ValidationError(
            "quantity",
            "Anzahl muss zwischen 1 und 1000 liegen",
            messageText = RemoteText(
                de = "Anzahl muss zwischen 1 und 1000 liegen",
                en = "Quantity must be between 1 and 1000",
            ),
        ))
    }
    // When options is null the account check is skipped entirely. Otherwise accountId must match
    // the id of some entry in options.accounts.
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
    addAll(checklistGateErrors(params.ignorePreconditions, params.waitForWindow, options))
}
