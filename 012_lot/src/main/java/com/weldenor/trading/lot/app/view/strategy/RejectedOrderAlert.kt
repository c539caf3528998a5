package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import javafx.scene.control.Alert

/**
 * Shows a rejected-order alert as a styled error dialog and blocks until the
 * user dismisses it. The content line comes from [render].
 */
internal class RejectedOrderAlert(
    private val strategyAlert: StrategyAlert
) {
    /**
     * Must run on the JavaFX thread, since it builds an Alert and blocks in showAndWait until the
     * dialog closes.
     */
    fun show() {
        Alert(Alert.AlertType.ERROR).apply {
            title = strategyString("zeroDteOpeningPutIwm.orderRejected.title")
            headerText = strategyString("zeroDteOpeningPutIwm.orderRejected.header")
            // The header and title are fixed strings, only this line varies per alert.
            contentText = strategyAlert.render()
        }.applyLotStyle().showAndWait()
    }
}
