/*
 * Routes the controller's alert flow into the shared error-dialog collector.
 */
package com.weldenor.trading.lot.app.view.strategy

internal suspend fun MMSView.collectAlerts() {
    ctrl.alerts.collect(AlertCollector)
}
