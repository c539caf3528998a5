/*
 * Applies the same quantity cap and exchange-transmission gate to openingPutIWM parameters,
 * building bilingual messages and exposing the German ones through violations.
 */
package com.weldenor.trading.lot.relayclient.model

data class OpeningPutIWMBounds(
    val maxQuantity: Int? = 10,
    val allowTransmitToExchange: Boolean = false,
) : ParamsBounds<OpeningPutIWMParams> {
    override fun violations(params: OpeningPutIWMParams): List<String> =
        violationsText(params).map { it.de }

    override fun violationsText(params: OpeningPutIWMParams): List<RemoteText> {
        val violations = mutableListOf<RemoteText>()
        // A null cap skips this check.
        if (maxQuantity != null && params.quantity > maxQuantity) {
            violations += RemoteText(
                de = "quantity ${params.quantity} überschreitet das Limit $maxQuantity",
                en = "quantity ${params.quantity} exceeds the limit $maxQuantity",
            )
        }
        // Only requests that set transmitToExchange are checked; with the default
        // allowTransmitToExchange of false, every such request yields a violation.
        if (params.transmitToExchange && !allowTransmitToExchange) {
            violations += RemoteText(
                de = "transmitToExchange ist für Remote-Aktivierungen nicht freigegeben",
                en = "transmitToExchange is not enabled for remote activations",
            )
        }
        return violations
    }
}
