/*
 * Checks FourDteParams against two limits and reports each violation as two-language text; the
 * plain-string variant keeps only the German wording.
 */
package com.weldenor.trading.lot.relayclient.model

/**
 * Parameter-Grenzen fuer [FourDteParams]: geprueft werden nur der Quantity-Deckel und die
 * Transmit-Freigabe.
 */
public data class FourDteBounds(
    val maxQuantity: Int? = 10,
    /**
     * Ob Remote-Aktivierungen live an die Boerse uebermitteln duerfen; standardmaessig aus.
     */
    val allowTransmitToExchange: Boolean = false,
) : ParamsBounds<FourDteParams> {

    /**
     * Built from violationsText, so both methods report the same checks in the same order.
     */
    override fun violations(params: FourDteParams): List<String> =
        violationsText(params).map { it.de }

    override fun violationsText(params: FourDteParams): List<RemoteText> = buildList {
        // A null maxQuantity turns the cap off; equal values pass, so limit 10 accepts quantity 10
        // but flags 11.
        if (maxQuantity != null && params.quantity > maxQuantity) {
            add(
                RemoteText(
                    "quantity ${params.quantity} überschreitet das Limit $maxQuantity",
                    "quantity ${params.quantity} exceeds the limit $maxQuantity",
                ),
            )
        }
        // Flagged only when the params request transmission and this bound does not allow it.
        if (params.transmitToExchange && !allowTransmitToExchange) add(
            RemoteText(
                "transmitToExchange ist für Remote-Aktivierungen nicht freigegeben",
                "transmitToExchange is not enabled for remote activations",
            ),
        )
    }
}
