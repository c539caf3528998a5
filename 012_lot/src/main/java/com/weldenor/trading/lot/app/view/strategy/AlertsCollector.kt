package com.weldenor.trading.lot.app.view.strategy

/**
 * Collects the controller's alert flow and displays every alert. Never returns
 * normally, since the alert flow does not complete.
 */
internal class AlertsCollector(private val view: ZeroDTEOpeningPutIWMView) {
    /**
     * The collector shows alerts one by one, so later alerts queue behind an open dialog.
     */
    suspend fun run() = view.ctrl.alerts.collect(AlertCollector)
}
