/*
 * Turns strategy alerts into JavaFX error dialogs that show the alert's rendered text under fixed
 * order-rejected title and header strings; AlertsWatcher feeds it the controller's alerts.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Alert

import kotlinx.coroutines.flow.FlowCollector

/** Shows each strategy alert as a modal error dialog on the FX thread. */
internal object OrderRejectedAlertCollector : FlowCollector<StrategyAlert> {
    override suspend fun emit(alert: StrategyAlert) {
        fx {
            val dialog = Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("zeroDteClosingPut.orderRejected.title")
                headerText = strategyString("zeroDteClosingPut.orderRejected.header")
                // Only this body text differs from one alert to the next.
                contentText = alert.render()
            }
            // The lot style is applied before display, and showAndWait returns only after the user
            // closes the dialog.
            dialog.applyLotStyle().showAndWait()
        }
    }
}
