/*
 * Sets the pane's success property to the given Boolean when executed.
 */
package com.weldenor.trading.lot.app.view.strategy

class SuccessUpdate(private val pane: ZeroDTEDaily1415Pane, private val value: Boolean) {
    suspend fun execute() {
        pane.successProperty.value = value
    }
}
