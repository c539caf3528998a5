/*
 * Suspends while collecting ctrl.alerts, discarding every emitted value until the flow completes.
 */
package com.weldenor.trading.lot.app.view.strategy

internal suspend fun OpeningStockView.collectAlerts() {
    ctrl.alerts.collect { }
}
