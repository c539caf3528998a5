/*
 * Shows each strategy alert it receives as a modal error dialog with a fixed order-rejected title
 * and header, using the alert's rendered text as the content.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Alert

import kotlinx.coroutines.flow.FlowCollector

object AlertDialogCollector : FlowCollector<StrategyAlert> {

    override suspend fun emit(value: StrategyAlert) {
        fx {
            val dialog = Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("smartEntryOptions.orderRejected.title")
                headerText = strategyString("smartEntryOptions.orderRejected.header")
                contentText = value.render()
            }
            // showAndWait blocks until the user closes the dialog, so alerts are shown one at a
            // time.
            dialog.applyLotStyle().showAndWait()
        }
    }

}
