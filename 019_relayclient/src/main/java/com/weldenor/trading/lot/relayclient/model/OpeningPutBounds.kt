/*
 * Checks opening-put parameters against configurable bounds and returns each breach as a bilingual
 * RemoteText, while violations keeps only the German text of each. A null maxQuantity turns the
 * quantity cap off, and transmitting to the exchange is rejected unless allowTransmitToExchange is
 * set.
 */
package com.weldenor.trading.lot.relayclient.model

data class OpeningPutBounds(
    val maxQuantity: Int? = 10,
    val allowTransmitToExchange: Boolean = false,
) : ParamsBounds<OpeningPutParams> {
    override fun violations(params: OpeningPutParams): List<String> =
        violationsText(params).map { it.de }

    override fun violationsText(params: OpeningPutParams): List<RemoteText> {
        val violations = mutableListOf<RemoteText>()
        // The comparison is strictly greater: with the default cap of 10, quantity 10 passes and
        // 11 yields one violation.
        if (maxQuantity != null && params.quantity > maxQuantity) {
            violations += RemoteText(
                de = "quantity ${params.quantity} überschreitet das Limit $maxQuantity",
                en = "quantity ${params.quantity} exceeds the limit $maxQuantity",
            )
        }
        if (params.transmitToExchange && !allowTransmitToExchange) {
            violations += RemoteText(
                de = "transmitToExchange ist für Remote-Aktivierungen nicht freigegeben",
                en = "transmitToExchange is not enabled for remote activations",
            )
        }
        return violations
    }
}
