/*
 * Shows each strategy alert as a styled warning dialog that uses the order-rejected title and
 * header, with the body text built from the alert by render.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert
import kotlinx.coroutines.flow.FlowCollector

internal object AlertDisplay : FlowCollector<StrategyAlert> {

    override suspend fun emit(alert: StrategyAlert): Unit = fx {

        Alert(Alert.AlertType.WARNING).apply {
            title = strategyString("spxIronCondor.orderRejected.title")
            headerText = strategyString("spxIronCondor.orderRejected.header")
            contentText = render(alert)
        }.applyLotStyle().showAndWait()

    }

}
