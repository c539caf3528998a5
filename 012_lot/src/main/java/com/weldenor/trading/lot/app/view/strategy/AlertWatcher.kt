package com.weldenor.trading.lot.app.view.strategy

/** Shows strategy alerts to the user as an error dialog. */
internal class AlertWatcher(
    private val view: SmartEntryEquitiesView,
) {
    /**
     * Suspends for as long as the alerts flow runs; each alert is handled in order.
     */
    suspend fun run() {
        view.ctrl.alerts.collect(AlertCollector)
    }
}
