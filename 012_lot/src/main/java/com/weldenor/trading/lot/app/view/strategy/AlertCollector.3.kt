/*
 * Shows each strategy alert as a modal error dialog built inside fx, with the alert's rendered
 * text as its content.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert
import kotlinx.coroutines.flow.FlowCollector

internal object AlertCollector : FlowCollector<StrategyAlert> {
    override suspend fun emit(value: StrategyAlert) {
        fx {
            Alert(Alert.AlertType.ERROR)
                .apply {
                    title = strategyString("smartEntryEquities.orderRejected.title")
                    headerText = strategyString("smartEntryEquities.orderRejected.header")
                    // Only the body varies between alerts; the title and header always come from
                    // the same order-rejected strings.
                    contentText = value.render()
                }.applyLotStyle()
                .showAndWait()
        }
    }
}
