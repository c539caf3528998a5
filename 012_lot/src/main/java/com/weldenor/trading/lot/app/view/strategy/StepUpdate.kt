/*
 * Stores the given integer in the pane's step property when executed.
 */
package com.weldenor.trading.lot.app.view.strategy

class StepUpdate(private val pane: ZeroDTEDaily1415Pane, private val value: Int) {
    suspend fun execute() {
        pane.stepProperty.value = value
    }
}
