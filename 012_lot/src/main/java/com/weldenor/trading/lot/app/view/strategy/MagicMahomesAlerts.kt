/*
 * Collects ctrl's alerts into RejectedAlertCollector, suspending while the alert flow runs.
 */
package com.weldenor.trading.lot.app.view.strategy

suspend fun MagicMahomesView.collectAlerts() {

  ctrl.alerts.collect(RejectedAlertCollector)
}
