/*
 * Checks an OpeningPutParams against these limits and returns one message per broken rule, or an
 * empty list when the params pass.
 */
package com.weldenor.trading.lot.relayclient.model

/**
 * Obergrenzen für den Wertbereich von [OpeningPutParams].
 *
 * `null` = keine Obergrenze für die Orderanzahl.
 */
data class OpeningPutBounds(
    val maxQuantity: Int? = 10,
    val allowTransmitToExchange: Boolean = false,
) : ParamsBounds<OpeningPutParams> {

    override fun violations(params: OpeningPutParams): List<String> = buildList {
        // With the default limit of 10, quantity 10 passes but 11 adds a message.
        if (maxQuantity != null && params.quantity > maxQuantity) {
            add("quantity ${params.quantity} überschreitet das Limit $maxQuantity")
        }
        // With the default settings, any request with transmitToExchange set is rejected.
        if (params.transmitToExchange && !allowTransmitToExchange) {
            add("transmitToExchange ist für Remote-Aktivierungen nicht freigegeben")
        }
    }
}
