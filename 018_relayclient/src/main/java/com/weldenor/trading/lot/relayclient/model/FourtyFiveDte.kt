package com.weldenor.trading.lot.relayclient.model

val FOURTY_FIVE_DTE_STRATEGY_ID = StrategyId("fourtyFiveDte")

/** Von dieser App unterstützte schemaVersion. */
const val FOURTY_FIVE_DTE_SCHEMA_VERSION = 1

/**
 * Validiert die 45-DTE-Parameter:
 *
 *  - schemaVersion muss unterstützt sein (UNSUPPORTED_SCHEMA) — unbekannte
 *    Version = App veraltet, Hinweis "aktualisieren".
 *  - quantity ≥ 1 und ≤ 10000.
 *  - expectedContracts, falls gesetzt, genau 2 Kontrakte.
 *  - accountId muss unter den Konten aus [options] liegen (STALE_OPTION);
 *    ohne options wird das nicht geprüft.
 */
fun validateFourtyFiveDte(
    params: FourtyFiveDteParams,
    options: FourtyFiveDteOptions?,
): List<ValidationError> = buildList {
    // Exact match only: both older and newer versions are rejected, and every check below still
    // runs, so errors accumulate.
    if (params.schemaVersion != FOURTY_FIVE_DTE_SCHEMA_VERSION) {
        add(
            ValidationError(
                field = "schemaVersion",
                message = "Unbekannte schemaVersion ${params.schemaVersion} " +
                    "(unterstützt: $FOURTY_FIVE_DTE_SCHEMA_VERSION) — " +
                    "Controller-App aktualisieren",
                code = ValidationCode.UNSUPPORTED_SCHEMA,
            ),
        )
    }
    // Inclusive range: 1 and 10000 pass, while 0, negatives and 10001 fail.
    if (params.quantity !in 1..10_000) {
        add(ValidationError("quantity", "Anzahl muss zwischen 1 und 10000 liegen"))
    }
    // Null skips the check, but an empty list fails it, since size 0 is not 2.
    params.expectedContracts?.let { legs ->
        if (legs.size != 2) {
            add(ValidationError("expectedContracts", "Bestätigung muss genau zwei Kontrakte (Call + Put) enthalten"))
        }
    }
    // With options present but an empty accounts list, every accountId is reported as stale.
    if (options != null && options.accounts.none { it.id == params.accountId }) {
        add(ValidationError("accountId", "Konto '${params.accountId}' ist nicht (mehr) verfügbar — Auswahl neu laden", ValidationCode.STALE_OPTION))
    }
}
