/*
 * Base for dialog panes that run coroutines on the Default dispatcher under a supervisor job, so
 * one failing child does not cancel the others.
 */
package com.weldenor.trading.lot.app.view.symbol

import com.weldenor.trading.lot.app.view.window.initLotWindowStyle
import com.weldenor.trading.lot.app.view.window.setLotHeaderBar

import javafx.scene.layout.BorderPane
import javafx.stage.Stage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class AbstractDialog : BorderPane(), CoroutineScope by CoroutineScope(Dispatchers.Default + SupervisorJob()) {
  /**
   * Call before the stage is shown, since JavaFX rejects a style change afterwards.
   */
  fun initExtendedStage(stage: Stage, title: String) {
    stage.initLotWindowStyle()
    setLotHeaderBar(title)
  }
}
