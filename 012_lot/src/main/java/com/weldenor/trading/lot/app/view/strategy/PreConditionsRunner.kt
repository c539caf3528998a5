/*
 * Calls the pane's checkPreConditions once each time execute runs.
 */
package com.weldenor.trading.lot.app.view.strategy

class PreConditionsRunner(private val pane: ZeroDTEDaily1415Pane) {
    suspend fun execute() {
        pane.checkPreConditions()
    }
}
