/*
 * Checks an MmsParams against configurable limits and collects every problem as a German message
 * rather than stopping at the first one. An empty list means all checks passed. Quantity, the
 * signal count, the exchange-transmit flag and the four leg target prices are checked in that
 * order.
 */
package com.weldenor.trading.lot.relayclient.model

/**
 * MMS-spezifische Plausibilitäts-Grenzen für Remote-Aktivierungen.
 *
 * Die [longPriceSanityRange] bewacht die Einstiegspreise der Long-Beine,
 * die [shortPriceSanityRange] die Short-Beine.
 */
public data class MmsBounds(
    /**
     * Maximale Anzahl Kontrakte für Remote-Aktivierungen. `null` =>
     * kein Maximum.
     */
    public val maxQuantity: Int? = 10,
    /** Maximale Anzahl an Signalen. Default 10. */
    public val maxSignalsCap: Int = 10,
    /**
     * ob `transmitToExchange=true` für Remote-Aktivierungen erlaubt ist.
     * Default false.
     */
    public val allowTransmitToExchange: Boolean = false,
    /** Plausibilitätsgrenze für explizite `longPut`/`longCall`-Einstiegspreise. */
    public val longPriceSanityRange: ClosedRange<Decimal>? = null,
    /** Plausibilitätsgrenze für explizite `shortPut`/`shortCall`-Einstiegspreise. */
    public val shortPriceSanityRange: ClosedRange<Decimal>? = null,
) : ParamsBounds<MmsParams> {
    override fun violations(params: MmsParams): List<String> {
        val violations = ArrayList<String>()
        // A null maxQuantity turns this check off. The comparison is strict, so with a limit of 10
        // a quantity of 10 passes and 11 fails.
        if (maxQuantity != null && params.quantity > maxQuantity) {
            violations.add("quantity ${params.quantity} überschreitet das Limit $maxQuantity")
        }
        val maxSig = params.maxSignals
        // A null maxSignals means unlimited, so it always counts as a violation because
        // maxSignalsCap cannot be null.
        if (maxSig == null || maxSig > maxSignalsCap) {
            violations.add("maxSignals ${maxSig ?: "unbegrenzt"} überschreitet das Limit $maxSignalsCap")
        }
        if (params.transmitToExchange && !allowTransmitToExchange) {
            violations.add("transmitToExchange ist für Remote-Aktivierungen nicht freigegeben")
        }
        // Adds to the shared violations list. A null range or a null price is skipped, and both
        // range ends are inclusive.
        fun checkViolation(range: ClosedRange<Decimal>?, field: String, value: Decimal?) {
            if (range != null && value != null && !range.contains(value)) {
                violations.add("$field $value liegt außerhalb des Sanity-Bereichs " +
                    "${range.start}..${range.endInclusive}")
            }
        }
        // The long range covers both long legs, and the short range covers both short legs.
        checkViolation(longPriceSanityRange, "longPut.targetPrice", params.longPut.targetPrice)
        checkViolation(longPriceSanityRange, "longCall.targetPrice", params.longCall.targetPrice)
        checkViolation(shortPriceSanityRange, "shortPut.targetPrice", params.shortPut.targetPrice)
        checkViolation(shortPriceSanityRange, "shortCall.targetPrice", params.shortCall.targetPrice)
        return violations
    }
}
