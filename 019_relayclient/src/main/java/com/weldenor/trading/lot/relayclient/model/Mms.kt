/*
 * Checks MMS strategy parameters on the client and returns every problem found as a list of
 * ValidationError, empty when the parameters pass. Each check runs, so one call can report several
 * fields at once. The local invalid helper adds INVALID errors with German and English text, and
 * the leg helpers get it as a function reference. With null options, the quantity cap and account
 * checks are skipped.
 */
package com.weldenor.trading.lot.relayclient.model

/** Relay-`strategyId` der MMS-Strategie. */
val MMS_STRATEGY_ID = StrategyId("mms")

/** Vom Client unterstützte MMS-`schemaVersion` — exakt (kein Range). */
const val MMS_SCHEMA_VERSION = 3

/**
 * Client-Vorvalidierung der MMS-Parameter:
 *  - `maxQuantity` aus den Optionen ⇒ Obergrenze der Anzahl;
 *  - targetPrice/Toleranz der **aktiven** Zone sind Pflicht.
 */
fun validateMms(params: MmsParams, options: MmsOptions?): List<ValidationError> {
    // Errors only accumulate; no check returns early, so the caller sees all failures together.
    val errors = mutableListOf<ValidationError>()

    // The German message is stored both as the plain message and as the first text in RemoteText.
    fun invalid(field: String, message: String, en: String) {
        errors.add(ValidationError(field, message, ValidationCode.INVALID, RemoteText(message, en)))
    }

    // The version must match exactly, so 2 and 4 both fail. This error uses UNSUPPORTED_SCHEMA,
    // and the remaining checks still run.
    if (params.schemaVersion != MMS_SCHEMA_VERSION) {
        val m = "Unbekannte schemaVersion ${params.schemaVersion} " +
            "(unterstützt: $MMS_SCHEMA_VERSION) — Controller-App aktualisieren"
        errors.add(
            ValidationError(
                field = "schemaVersion",
                message = m,
                code = ValidationCode.UNSUPPORTED_SCHEMA,
                messageText = RemoteText(
                    m,
                    "Unknown schemaVersion ${params.schemaVersion} (supported: $MMS_SCHEMA_VERSION) — update the controller app",
                ),
            ),
        )
    }
    if (params.quantity < 1) {
        invalid("quantity", "Anzahl muss ≥ 1 sein", "Quantity must be ≥ 1")
    }
    // No cap applies when options or maxQuantity is null.
    val maxQty = options?.maxQuantity
    if (maxQty != null && params.quantity > maxQty) {
        // Picks singular or plural, e.g. maxQty 1 gives "1 contract" and 5 gives "5 contracts".
        val (de, en) = if (maxQty == 1) "Kontrakt" to "contract" else "Kontrakte" to "contracts"
        invalid(
            "quantity",
            "Deine Stufe erlaubt $maxQty $de je Trade. Größere Pakete findest Du in Deinem Konto.",
            "Your tier allows $maxQty $en per trade. Larger packages are available in your account.",
        )
    }
    // A null maxSignals is accepted; only a given value below 1 fails.
    if (params.maxSignals != null && params.maxSignals < 1) {
        invalid("maxSignals", "max. Signale muss ≥ 1 sein", "Max. signals must be ≥ 1")
    }
    // Angegebene Prämien/Toleranzen aller Legs prüfen — unabhängig von autoOpenLongs.
    longLeg("longPut", params.longPut, ::invalid)
    longLeg("longCall", params.longCall, ::invalid)
    shortLeg("shortPut", params.shortPut, ::invalid)
    shortLeg("shortCall", params.shortCall, ::invalid)
    // Zielpreis + Toleranz der aktiven Zone Pflicht; die andere ist belanglos.
    if (params.zone == Zone.BULL) {
        // BULL requires the put legs; every other zone falls into the else branch and requires the
        // call legs.
        requireLeg("shortPut", params.shortPut.targetPrice, params.shortPut.maxDeviation, ::invalid)
        // The long leg in the active zone is required only when autoOpenLongs is set.
        if (params.autoOpenLongs) {
            requireLeg("longPut", params.longPut.targetPrice, params.longPut.maxDeviation, ::invalid)
        }
    } else {
        requireLeg("shortCall", params.shortCall.targetPrice, params.shortCall.maxDeviation, ::invalid)
        if (params.autoOpenLongs) {
            requireLeg("longCall", params.longCall.targetPrice, params.longCall.maxDeviation, ::invalid)
        }
    }

    if (params.priceIndex.period < 1) invalid("priceIndex.period", "Period muss ≥ 1 sein", "Period must be ≥ 1")
    if (params.priceIndex.sma < 1) invalid("priceIndex.sma", "SMA muss ≥ 1 sein", "SMA must be ≥ 1")
    // The range is inclusive, so 0.0 and 100.0 pass. The field becomes e.g.
    // "priceIndex.longThresholds.t2".
    fun threshHoldIn(name: String, v: Double, field: String) {
        if (v !in 0.0..100.0) invalid("$field.$name", "Schwelle muss in 0..100 liegen", "Threshold must be within 0..100")
    }
    listOf("t1" to params.priceIndex.longThresholds.t1,
           "t2" to params.priceIndex.longThresholds.t2,
           "t3" to params.priceIndex.longThresholds.t3).forEach { (n, v) ->
        threshHoldIn(n, v, "priceIndex.longThresholds")
    }
    listOf("t1" to params.priceIndex.shortThresholds.t1,
           "t2" to params.priceIndex.shortThresholds.t2,
           "t3" to params.priceIndex.shortThresholds.t3).forEach { (n, v) ->
        threshHoldIn(n, v, "priceIndex.shortThresholds")
    }

    // Equal start and end times are rejected too, as are equal zone bounds on the next line.
    if (params.startTime >= params.endTime) invalid("startTime", "Startzeit muss vor der Endzeit liegen", "Start time must be before the end time")
    if (params.zoneStart >= params.zoneEnd) invalid("zoneStart", "Beginn Zone muss kleiner als Ende Zone sein", "Zone start must be less than zone end")

    // An empty accounts list makes every accountId fail, with the STALE_OPTION code.
    if (options != null && options.accounts.none { it.id == params.accountId }) {
        val m = "Das gewählte Konto ist nicht (mehr) verfügbar — Auswahl neu laden"
        errors.add(
            ValidationError(
                field = "accountId",
                message = m,
                code = ValidationCode.STALE_OPTION,
                messageText = RemoteText(m, "The selected account is not (or no longer) available — reload the selection"),
            ),
        )
    }
    return errors
}

/**
 * Checks only values that are present. A null field passes here, and requireLeg decides whether it
 * is mandatory.
 */
private fun longLeg(field: String, leg: LongLegParams, invalid: (String, String, String) -> Unit) {
    // targetPrice is compared as a Double, so 0 and negative premiums fail.
    if (leg.targetPrice != null && leg.targetPrice.toDouble() <= 0.0) invalid("$field.targetPrice", "Zielprämie muss > 0 sein", "Target premium must be > 0")
    if (leg.maxDeviation != null && leg.maxDeviation < 0.0) invalid("$field.maxDeviation", "Toleranz muss ≥ 0 sein", "Tolerance must be ≥ 0")
}

/**
 * Same checks as longLeg, plus take-profit and stop-loss, which must be strictly positive, so 0.0
 * fails.
 */
private fun shortLeg(field: String, leg: ShortLegParams, invalid: (String, String, String) -> Unit) {
    if (leg.targetPrice != null && leg.targetPrice.toDouble() <= 0.0) invalid("$field.targetPrice", "Zielprämie muss > 0 sein", "Target premium must be > 0")
    if (leg.maxDeviation != null && leg.maxDeviation < 0.0) invalid("$field.maxDeviation", "Toleranz muss ≥ 0 sein", "Tolerance must be ≥ 0")
    if (leg.takeProfit != null && leg.takeProfit <= 0.0) invalid("$field.takeProfit", "TP muss > 0 sein", "TP must be > 0")
    if (leg.stopLoss != null && leg.stopLoss <= 0.0) invalid("$field.stopLoss", "SL muss > 0 sein", "SL must be > 0")
}

/**
 * Checks presence only; the value ranges are checked separately by longLeg and shortLeg. A missing
 * target and tolerance give two errors.
 */
private fun requireLeg(
    field: String,
    targetPrice: Decimal?,
    maxDeviation: Double?,
    invalid: (String, String, String) -> Unit,
) {
    if (targetPrice == null) invalid("$field.targetPrice", "Zielprämie ist für die aktive Zone erforderlich", "Target premium is required for the active zone")
    if (maxDeviation == null) invalid("$field.maxDeviation", "Toleranz ist für die aktive Zone erforderlich", "Tolerance is required for the active zone")
}
