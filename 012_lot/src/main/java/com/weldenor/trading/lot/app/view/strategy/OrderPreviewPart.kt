/*
 * A closed set of order preview pieces: a contracts symbol, a line of text, or a new-setup marker.
 */
package com.weldenor.trading.lot.app.view.strategy

internal sealed interface OrderPreviewPart {
    data class Contracts(val symbol: String) : OrderPreviewPart
    data class OrderLine(val text: String) : OrderPreviewPart
    data object NewSetupDetected : OrderPreviewPart
}
