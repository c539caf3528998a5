package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert

/**
 * Shows every alert the controller emits as a modal error dialog on the FX
 * thread.
 */
internal suspend fun FourDTEView.collectAlerts() {
    // Each alert gets its own dialog; alerts are never merged or dropped here.
    ctrl.alerts.collect { strategyAlert ->
        fx {
            val alert = Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("fourDte.orderRejected.title")
                headerText = strategyString("fourDte.orderRejected.header")
                contentText = strategyAlert.render()
            }
            // showAndWait blocks until the dialog closes, so the suspended fx block holds the
            // collector and the next alert is shown only after this one is dismissed.
            alert.applyLotStyle().showAndWait()
        }
    }
}
