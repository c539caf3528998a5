/*
 * Writes the given text into the pane's description property when executed.
 */
package com.weldenor.trading.lot.app.view.strategy

class DescriptionUpdate(private val pane: ZeroDTEDaily1415Pane, private val value: String) {
    suspend fun execute() {
        pane.descriptionProperty.value = value
    }
}
