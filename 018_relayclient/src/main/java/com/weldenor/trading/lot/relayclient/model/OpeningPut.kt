package com.weldenor.trading.lot.relayclient.model

/**
 * Strategie „Opening Put": [StrategyId]-Konstante, unterstützte Schema-Version und
 * Pre-Submit-Validierung der [OpeningPutParams] gegen die [OpeningPutOptions].
 */

val OPENING_PUT_STRATEGY_ID = StrategyId("openingPut21")

/** Unterstützte Version des serverseitigen Parameter-Schemas. */
const val OPENING_PUT_SCHEMA_VERSION = 1

// ------------------------------------------------------------------------------------------------
// Pre-Submit-Validierung
// ------------------------------------------------------------------------------------------------

/**
 * Pre-Submit-Validierung: Schema-Version, Orderanzahl (1..1000) und – falls Optionen
 * vorliegen – Verfügbarkeit des gewählten Kontos.
 */
fun validateOpeningPut(
    params: OpeningPutParams,
    options: OpeningPutOptions?,
): List<ValidationError> = buildList {
    // Compares against a literal 1 rather than the constant, so both must change together when the
    // schema version moves.
    if (params.schemaVersion != 1) {
        add(
            ValidationError(
                field = "schemaVersion",
                message = "Unbekannte schemaVersion ${params.schemaVersion} (unterstützt: $OPENING_PUT_SCHEMA_VERSION) — Controller-App aktualisieren",
                code = ValidationCode.UNSUPPORTED_SCHEMA,
            ),
        )
    }
    // Both ends are inclusive: 1 and 1000 pass, 0 and 1001 fail.
    if (params.quantity < 1 || params.quantity > 1000) {
        add(ValidationError("quantity", "Anzahl muss zwischen 1 und 1000 liegen"))
    }
    // Without options the account check is skipped entirely, so an unknown account only surfaces
    // once options have been reported.
    if (options != null) {
        // Stale-Option-Validierung: die Auswahl muss gegen die gemeldeten Optionen
        // auflösbar sein — unbekanntes/entferntes Konto → manuelle Neuwahl.
        if (options.accounts.none { it.id == params.accountId }) {
            // Also fires when the account list is empty, since none() is then true.
            add(
                ValidationError(
                    field = "accountId",
                    message = "Konto '${params.accountId}' ist nicht (mehr) verfügbar — Auswahl neu laden",
                    code = ValidationCode.STALE_OPTION,
                ),
            )
        }
    }
}
