/*
 * Passes each controller alert to the shared collector that shows it as an error dialog; bind
 * returns only when the alerts flow ends.
 */
package com.weldenor.trading.lot.app.view.strategy

class FourtyFiveDTEViewAlertBinder(
    private val view: FourtyFiveDTEView,
) {
    suspend fun bind() {
        view.ctrl.alerts.collect(FourtyFiveDTEViewAlertCollector)
    }
}
