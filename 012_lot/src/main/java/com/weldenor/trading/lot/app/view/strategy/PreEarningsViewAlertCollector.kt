/*
 * Shows a modal error dialog for each strategy alert it receives, with fixed title and header
 * strings and the alert's rendered text as content.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert
import kotlinx.coroutines.flow.FlowCollector

internal object PreEarningsViewAlertCollector : FlowCollector<StrategyAlert> {
    override suspend fun emit(alert: StrategyAlert) {
        fx {
            // A new Alert is built for every alert, so alerts are shown one after another rather
            // than merged.
            val dialog = Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("preEarnings.orderRejected.title")
                headerText = strategyString("preEarnings.orderRejected.header")
                contentText = alert.render()
            }
            // showAndWait does not return until the user closes the dialog.
            dialog.applyLotStyle().showAndWait()
        }
    }
}
