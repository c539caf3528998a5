/*
 * Stores the given integer in the pane's error property, the same way ErrorUpdate does.
 */
package com.weldenor.trading.lot.app.view.strategy

class PlaceOrderErrorUpdate(private val pane: ZeroDTEDaily1415Pane, private val value: Int) {
    suspend fun execute() {
        pane.errorProperty.value = value
    }
}
