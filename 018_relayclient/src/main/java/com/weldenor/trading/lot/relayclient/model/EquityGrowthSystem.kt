package com.weldenor.trading.lot.relayclient.model

// Konstanten

/** Parameter-Schema-Version, die diese App versteht. */
const val EQUITY_GROWTH_SYSTEM_SCHEMA_VERSION = 1

/** Strategie-Identifikator. */
val EQUITY_GROWTH_SYSTEM_STRATEGY_ID = StrategyId("equityGrowthSystem")

// Validierung

/** Validiert die Parameter, auch gegen die Optionen (Konto muss noch existieren).
 * Gibt alle Verstöße zurück; leer = gültig. */
fun validateEquityGrowthSystem(
    params: EgsParams,
    options: EgsOptions?,
): List<ValidationError> = buildList {
    // A schema mismatch does not stop validation; the remaining checks still run so that all
    // errors are reported together.
    if (params.schemaVersion != EQUITY_GROWTH_SYSTEM_SCHEMA_VERSION) {
        add(
            ValidationError(
                "schemaVersion",
                "Unbekannte schemaVersion ${params.schemaVersion} (unterstützt: $EQUITY_GROWTH_SYSTEM_SCHEMA_VERSION) — Controller-App aktualisieren",
                ValidationCode.UNSUPPORTED_SCHEMA,
            )
        )
    }
    // Zero and negative capital are both rejected; the comparison goes through Double.
    if (params.capital.toDouble() <= 0.0) add(ValidationError("capital", "Kapital muss > 0 sein"))
    // The bound is inclusive (capital == max passes) and is skipped when options or maxCapital is
    // null.
    options?.maxCapital?.let { max ->
        if (params.capital > max) add(
            ValidationError("capital", "Kapital darf höchstens $max betragen (Sanity-Grenze).")
        )
    }
    // Frische-Check: das gewählte Konto muss noch existieren.
    options?.let { opt ->
        if (opt.accounts.none { it.id == params.accountId }) {
            // Without options this freshness check is skipped; with an empty account list every
            // accountId is rejected as stale.
            add(
                ValidationError(
                    "accountId",
                    "Konto '${params.accountId.value}' ist nicht (mehr) verfügbar — Auswahl neu laden",
                    ValidationCode.STALE_OPTION,
                )
            )
        }
    }
}
