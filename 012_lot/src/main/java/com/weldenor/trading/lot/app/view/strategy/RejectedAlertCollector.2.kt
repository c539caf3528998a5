/*
 * Shows each StrategyAlert as a styled, modal JavaFX error dialog whose body is the alert's
 * rendered text.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Alert

import kotlinx.coroutines.flow.FlowCollector

internal object RejectedAlertCollector : FlowCollector<StrategyAlert> {

  override suspend fun emit(alert: StrategyAlert) {

    fx {

      val dialog = Alert(Alert.AlertType.ERROR)

      dialog.title = strategyString("magicMahomes.orderRejected.title")

      dialog.headerText = strategyString("magicMahomes.orderRejected.header")

      dialog.contentText = alert.render()

      // Styling is applied before the dialog is shown, showAndWait returns only after the user
      // closes the dialog, and its result is ignored.
      dialog.applyLotStyle().showAndWait()
    }
  }
}
