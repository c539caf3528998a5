/*
 * Routes each controller alert by kind: info alerts are only logged, while warning and error
 * alerts first open a dialog and then log.
 */
package com.weldenor.trading.lot.app.view.strategy

internal suspend fun IncomeTradeView.collectAlerts() {
    // Suspends for as long as the alert flow keeps emitting.
    ctrl.alerts.collect { alert ->
        when (alert) {
            is IncomeTradeAlert.InfoAlert -> log.log(alert.message, alert.params, LogLevel.Info)
            is IncomeTradeAlert.WarningAlert -> {
                dialog.showWarningDialog(alert.message)
                log.log(alert.message, LogLevel.Warning)
            }
            is IncomeTradeAlert.ErrorAlert -> {
                dialog.showErrorDialog(alert.exception)
                log.log(alert.message, alert.exception, LogLevel.Error)
            }
        }
    }
}
