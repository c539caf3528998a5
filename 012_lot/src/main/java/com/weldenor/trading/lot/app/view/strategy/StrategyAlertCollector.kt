/*
 * Shows an error dialog for each StrategyAlert, with a rejected-order title and header from the
 * strategy strings and the alert's rendered text as its content.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert
import kotlinx.coroutines.flow.FlowCollector

internal object StrategyAlertCollector : FlowCollector<StrategyAlert> {
    override suspend fun emit(value: StrategyAlert) {
        fx {
            val alert = Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("incomeTrade.orderRejected.dialogTitle")
                headerText = strategyString("incomeTrade.orderRejected.dialogHeader")
                contentText = value.render()
            }
            // showAndWait returns only once the dialog is closed, so the next alert is not shown
            // until the user dismisses this one.
            alert.applyLotStyle().showAndWait()
            // The Optional returned by showAndWait is not used, so the block ends with Unit.
            Unit
        }
    }
}
