package com.weldenor.trading.lot.relayclient.model

/**
 * Grenzen für Remote-Aktivierungen des 45-DTE-Batches: maximale Anzahl
 * und ob transmitToExchange freigegeben ist.
 */
data class FourtyFiveDteBounds(
    /** Null = kein Limit. */
    val maxQuantity: Int? = 10,
    val allowTransmitToExchange: Boolean = false,
) : ParamsBounds<FourtyFiveDteParams> {
    /**
     * Collects every violation instead of stopping at the first; an empty list means the params
     * fit these bounds.
     */
    override fun violations(params: FourtyFiveDteParams): List<String> = buildList {
        if (maxQuantity != null && params.quantity > maxQuantity) {
            add("quantity ${params.quantity} überschreitet das Limit $maxQuantity")
        }
        // Only a requested transmit is checked, so false always passes.
        if (params.transmitToExchange && !allowTransmitToExchange) {
            add("transmitToExchange ist für Remote-Aktivierungen nicht freigegeben")
        }
    }
}
