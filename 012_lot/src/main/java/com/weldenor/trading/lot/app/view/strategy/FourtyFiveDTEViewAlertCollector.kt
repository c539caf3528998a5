/*
 * Turns each strategy alert into a styled JavaFX error dialog whose title and header come from
 * string resources and whose body is the alert's rendered text.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state, so one instance can serve every binder.
 */
internal object FourtyFiveDTEViewAlertCollector : FlowCollector<StrategyAlert> {
    override suspend fun emit(value: StrategyAlert) {
        fx {
            Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("fourtyFiveDte.orderRejected.title")
                headerText = strategyString("fourtyFiveDte.orderRejected.header")
                // showAndWait keeps the dialog open until the user closes it.
                contentText = value.render()
            }.applyLotStyle().showAndWait()
        }
    }
}
