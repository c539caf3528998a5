/*
 * Checks MMS strategy parameters against the supported schema version and, when given, the offered
 * options. Every problem is collected as a ValidationError instead of stopping at the first one.
 * validateMms runs independent checks in a fixed order and appends to one shared list through the
 * local helpers invalid, requireActiveLeg and band. An empty result means no check failed.
 */
package com.weldenor.trading.lot.relayclient.model

val MMS_STRATEGY_ID: StrategyId = StrategyId("mms")
const val MMS_SCHEMA_VERSION: Int = 3

fun validateMms(params: MmsParams, options: MmsOptions?): List<ValidationError> {
    val errors = mutableListOf<ValidationError>()

    fun invalid(f: String, m: String) {
        errors += ValidationError(f, m, ValidationCode.INVALID)
    }

    // A schema mismatch gets its own code, UNSUPPORTED_SCHEMA, but all remaining checks still run.
    if (params.schemaVersion != MMS_SCHEMA_VERSION) {
        errors += ValidationError(
            "schemaVersion",
            "Unbekannte schemaVersion ${params.schemaVersion} (unterstützt: $MMS_SCHEMA_VERSION) —" +
                " Controller-App aktualisieren",
            ValidationCode.UNSUPPORTED_SCHEMA,
        )
    }
    if (params.quantity < 1) {
        invalid("quantity", "Anzahl muss ≥ 1 sein")
    }
    // A null maxSignals is accepted and is not checked.
    if (params.maxSignals != null && params.maxSignals < 1) {
        invalid("maxSignals", "max. Signale muss ≥ 1 sein")
    }
    // Long legs are checked only on targetPrice and maxDeviation, and a null value is skipped
    // here. targetPrice is compared as a Double, so 0 is rejected and 0.01 passes.
    listOf("longPut" to params.longPut, "longCall" to params.longCall).forEach { (field, leg) ->
        if (leg.targetPrice != null && leg.targetPrice.toDouble() <= 0.0) {
            invalid("$field.targetPrice", "Zielprämie muss > 0 sein")
        }
        if (leg.maxDeviation != null && leg.maxDeviation < 0.0) {
            invalid("$field.maxDeviation", "Toleranz muss ≥ 0 sein")
        }
    }
    // Short legs also require takeProfit and stopLoss to be strictly positive when they are set.
    listOf("shortPut" to params.shortPut, "shortCall" to params.shortCall).forEach { (field, leg) ->
        if (leg.targetPrice != null && leg.targetPrice.toDouble() <= 0.0) {
            invalid("$field.targetPrice", "Zielprämie muss > 0 sein")
        }
        if (leg.maxDeviation != null && leg.maxDeviation < 0.0) {
            invalid("$field.maxDeviation", "Toleranz muss ≥ 0 sein")
        }
        if (leg.takeProfit != null && leg.takeProfit <= 0.0) {
            invalid("$field.takeProfit", "TP muss > 0 sein")
        }
        if (leg.stopLoss != null && leg.stopLoss <= 0.0) {
            invalid("$field.stopLoss", "SL muss > 0 sein")
        }
    }
    fun requireActiveLeg(field: String, targetPrice: Decimal?, maxDeviation: Double?) {
        if (targetPrice == null) invalid("$field.targetPrice", "Zielprämie ist für die aktive Zone erforderlich")
        if (maxDeviation == null) invalid("$field.maxDeviation", "Toleranz ist für die aktive Zone erforderlich")
    }
    // Any zone other than BULL selects the call side. Example: with zone BULL, autoOpenLongs false
    // and shortPut.targetPrice null, this block adds exactly one error, for
    // "shortPut.targetPrice".
    if (params.zone == Zone.BULL) {
        requireActiveLeg("shortPut", params.shortPut.targetPrice, params.shortPut.maxDeviation)
        if (params.autoOpenLongs) {
            requireActiveLeg("longPut", params.longPut.targetPrice, params.longPut.maxDeviation)
        }
    } else {
        requireActiveLeg("shortCall", params.shortCall.targetPrice, params.shortCall.maxDeviation)
        if (params.autoOpenLongs) {
            requireActiveLeg("longCall", params.longCall.targetPrice, params.longCall.maxDeviation)
        }
    }
    if (params.priceIndex.period < 1) invalid("priceIndex.period", "Period muss ≥ 1 sein")
    if (params.priceIndex.sma < 1) invalid("priceIndex.sma", "SMA muss ≥ 1 sein")

    // The range is closed, so 0.0 and 100.0 pass and 100.5 fails. Each failing threshold adds its
    // own error.
    fun band(field: String, b: ThresholdTriple) {
        listOf("t1" to b.t1, "t2" to b.t2, "t3" to b.t3).forEach { (name, value) ->
            if (value !in 0.0..100.0) invalid("$field.$name", "Schwelle muss in 0..100 liegen")
        }
    }
    band("priceIndex.longThresholds", params.priceIndex.longThresholds)
    band("priceIndex.shortThresholds", params.priceIndex.shortThresholds)

    // Equal values count as errors, because both comparisons use >=.
    if (params.startTime >= params.endTime) invalid("startTime", "Startzeit muss vor der Endzeit liegen")
    if (params.zoneStart >= params.zoneEnd) invalid("zoneStart", "Beginn Zone muss kleiner als Ende Zone sein")

    // The selected account must still be among the offered options.
    if (options != null && options.accounts.none { it.id == params.accountId }) {
        // With null options this check is skipped. STALE_OPTION lets callers tell this case apart
        // from INVALID input.
        errors += ValidationError(
            "accountId",
            "Konto '${params.accountId}' ist nicht (mehr) verfügbar — Auswahl neu laden",
            ValidationCode.STALE_OPTION,
        )
    }
    // Errors appear in the order the checks ran.
    return errors
}
