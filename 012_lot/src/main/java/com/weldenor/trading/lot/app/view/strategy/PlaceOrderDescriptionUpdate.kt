/*
 * Writes the given text into the pane's description property, the same way DescriptionUpdate does.
 */
package com.weldenor.trading.lot.app.view.strategy

class PlaceOrderDescriptionUpdate(private val pane: ZeroDTEDaily1415Pane, private val value: String) {
    suspend fun execute() {
        pane.descriptionProperty.value = value
    }
}
