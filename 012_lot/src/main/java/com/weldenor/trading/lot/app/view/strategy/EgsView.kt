/*
 * Suspending EgsView helpers collect flows and apply effects on the FX thread: rejection alerts,
 * status-label error styling, TWS fallback without insider licence.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert
import javafx.scene.control.Label
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private suspend fun EgsView.collectRejections() = ctrl.rejections.collect { rejection -> fx { showRejection(rejection) } }

/**
 * showAndWait keeps this modal dialog open until the user closes it.
 */
private fun showRejection(rejection: EgsRejection) {
  Alert(Alert.AlertType.ERROR).apply {
    title = strategyString("egs.orderRejected.dialogTitle")
    headerText = strategyString("egs.orderRejected.dialogHeader")
    contentText = strategyFormat("egs.dialog.orderRejected", rejection.symbol, rejection.reason)
  }.applyLotStyle().showAndWait()
}

private suspend fun EgsView.watchInsiderLicense(insiderLicensed: StateFlow<Boolean>) {
  // StateFlow emits its current value first, so an already-false licence switches the source to
  // TWS immediately; true leaves it unchanged.
  insiderLicensed.collect { if (!it) ctrl.setSource(EgsSource.TWS) }
}

private suspend fun EgsView.showStatusError(statusLabel: Label) =
  state.map { it.loadError != null }.distinctUntilChanged().collect {
    fx { statusLabel.pseudoClassStateChanged(errorPClass, it) }
  }
