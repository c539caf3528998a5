package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Alert

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows a strategy alert to the operator on the FX thread as a modal
 * error dialog, with texts from [strategyString] and [render].
 */
internal object AlertCollector : FlowCollector<StrategyAlert> {
    /**
     * Each alert blocks inside fx until the dialog closes, so later alerts wait and never stack.
     */
    override suspend fun emit(value: StrategyAlert) {
        fx {
            val dialog = Alert(Alert.AlertType.ERROR)
            dialog.title = strategyString("openingStock.orderRejected.title")
            dialog.headerText = strategyString("openingStock.orderRejected.header")
            dialog.contentText = value.render()
            // showAndWait is modal and must run on the FX thread.
            dialog.applyLotStyle().showAndWait()
        }
    }
}
