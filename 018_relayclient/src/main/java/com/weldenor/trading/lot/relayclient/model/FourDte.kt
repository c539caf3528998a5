package com.weldenor.trading.lot.relayclient.model

/**
 * Konstanten und Validierung der 4-DTE-Strategie.
 */
val FOUR_DTE_STRATEGY_ID: StrategyId = StrategyId("fourDte")
const val FOUR_DTE_SCHEMA_VERSION = 1

/**
 * Validiert ein gebautes 4-DTE-Parameter-Objekt gegen die unterstützte
 * Schema-Version sowie gegen eine optional übergebene Auswahlliste.
 * Unbekannte Schema-Versionen werden gemeldet statt still angenommen.
 */
fun validateFourDte(params: FourDteParams, options: FourDteOptions?): List<ValidationError> = buildList {
    // A version mismatch is reported, yet the later checks still run, so one call can return
    // several errors.
    if (params.schemaVersion != FOUR_DTE_SCHEMA_VERSION) {
        add(
            ValidationError(
                field = "schemaVersion",
                message = "Unbekannte schemaVersion ${params.schemaVersion} (unterstützt: $FOUR_DTE_SCHEMA_VERSION) — Controller-App aktualisieren",
                code = ValidationCode.UNSUPPORTED_SCHEMA,
            ),
        )
    }
    // The range is inclusive: 1 and 10000 pass, while 0 and 10001 fail.
    if (params.quantity !in 1..10_000) {
        add(ValidationError(field = "quantity", message = "Anzahl muss zwischen 1 und 10000 liegen"))
    }
    // Null options skips the account check, but an empty accounts list marks every accountId as
    // stale.
    if (options != null && options.accounts.none { it.id == params.accountId }) {
        add(
            ValidationError(
                field = "accountId",
                message = "Konto '${params.accountId}' ist nicht (mehr) verfügbar — Auswahl neu laden",
                code = ValidationCode.STALE_OPTION,
            ),
        )
    }
}
