/*
 * Stores the given integer in the pane's error property when executed.
 */
package com.weldenor.trading.lot.app.view.strategy

class ErrorUpdate(private val pane: ZeroDTEDaily1415Pane, private val value: Int) {
    suspend fun execute() {
        pane.errorProperty.value = value
    }
}
