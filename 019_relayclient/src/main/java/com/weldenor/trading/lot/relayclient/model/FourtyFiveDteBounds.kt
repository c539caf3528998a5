/*
 * Checks FourtyFiveDteParams against a quantity limit and a transmit-to-exchange permission,
 * returning one bilingual message per broken rule; an empty list means the params pass.
 */
package com.weldenor.trading.lot.relayclient.model

/**
 * Standard-Bounds: begrenzt die quantity standardmäßig auf 10.
 * Transmit zur Börse ist remote standardmäßig gesperrt.
 */
data class FourtyFiveDteBounds(
    val maxQuantity: Int? = 10,
    val allowTransmitToExchange: Boolean = false,
) : ParamsBounds<FourtyFiveDteParams> {

    /**
     * Reuses violationsText and keeps only the German text, so both lists have the same order and
     * count.
     */
    override fun violations(params: FourtyFiveDteParams): List<String> =
        violationsText(params).map { it.de }

    override fun violationsText(params: FourtyFiveDteParams): List<RemoteText> = buildList {
        // A null maxQuantity turns this check off; with the default 10, quantity 11 adds a message
        // while 10 passes.
        if (maxQuantity != null && params.quantity > maxQuantity) {
            add(
                RemoteText(
                    de = "quantity ${params.quantity} überschreitet das Limit $maxQuantity",
                    en = "quantity ${params.quantity} exceeds the limit $maxQuantity",
                ),
            )
        }
        if (params.transmitToExchange && !allowTransmitToExchange) {
            add(
                RemoteText(
                    de = "transmitToExchange ist für Remote-Aktivierungen nicht freigegeben",
                    en = "transmitToExchange is not enabled for remote activations",
                ),
            )
        }
    }
}
