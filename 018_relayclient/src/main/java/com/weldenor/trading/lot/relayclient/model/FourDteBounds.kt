/*
 * Checks 4-DTE parameters against configurable limits and returns one German message per breached
 * limit, so an empty list means they pass.
 */
package com.weldenor.trading.lot.relayclient.model

/**
 * Grenzen für die 4-DTE-Strategie.
 */
data class FourDteBounds(
    val maxQuantity: Int? = 10,
    val allowTransmitToExchange: Boolean = false,
) : ParamsBounds<FourDteParams> {
    override fun violations(params: FourDteParams): List<String> = buildList {
        // A null maxQuantity turns this check off; with the default of 10, a quantity of 12 adds
        // one message.
        if (maxQuantity != null && params.quantity > maxQuantity) {
            add("quantity ${params.quantity} überschreitet das Limit $maxQuantity")
        }
        if (params.transmitToExchange && !allowTransmitToExchange) {
            add("transmitToExchange ist für Remote-Aktivierungen nicht freigegeben")
        }
    }
}
