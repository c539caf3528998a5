/*
 * Each strategy alert collected from a flow opens a modal JavaFX error dialog. The title and
 * header are fixed order-rejected texts, and the body is the alert's rendered text.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Alert

import kotlinx.coroutines.flow.FlowCollector

internal object AlertCollector : FlowCollector<StrategyAlert> {
    override suspend fun emit(value: StrategyAlert) {
        // The Alert is built and showAndWait is called inside the fx block, since JavaFX requires
        // both on its application thread.
        fx {
            val dialog = Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("mms.orderRejected.title")
                headerText = strategyString("mms.orderRejected.header")
                contentText = value.render()
            }
            dialog
                .applyLotStyle()
                .showAndWait()
        }
    }
}
