/*
 * Collects the controller's alert flow and, for each alert, builds and shows an error dialog
 * inside the fx block, opening it with showAndWait.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Alert

/**
 * Shows a blocking error dialog on the FX thread for each rejected-order alert.
 */
private suspend fun ZeroDTEOpeningPut21View.collectAlerts() {
    ctrl.alerts.collect { alert: StrategyAlert ->
        fx {
            Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("zeroDteOpeningPut21.orderRejected.title")
                headerText = strategyString("zeroDteOpeningPut21.orderRejected.header")
                // Title and header are fixed strings from strategyString, so this rendered alert
                // text is the only part that differs from one dialog to the next.
                contentText = render(alert)
            }.applyLotStyle().showAndWait()
        }
    }
}
