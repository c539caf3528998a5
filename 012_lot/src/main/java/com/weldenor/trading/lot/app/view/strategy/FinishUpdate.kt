/*
 * Marks the pane as no longer running by setting its running flag to false.
 */
package com.weldenor.trading.lot.app.view.strategy

class FinishUpdate(private val pane: ZeroDTEDaily1415Pane) {
    suspend fun execute() {
        pane.runningProperty.value = false
    }
}
