/*
 * Routes each controller alert to AlertDisplay and suspends until that flow completes.
 */
package com.weldenor.trading.lot.app.view.strategy

internal class AlertCollector(
    private val view: SpxIronCondorView,
) {

    suspend fun collectAlerts() {
        view.ctrl.alerts.collect(AlertDisplay)
    }

}
