/*
 * run suspends while collecting the controller's alerts, passing each one to AlertDialogCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

class AlertWatcher(private val view: SmartEntryOptionsView) {

    suspend fun run() {
        view.ctrl.alerts.collect(AlertDialogCollector)
    }

}
