/*
 * Keeps the step 2 label in line with the view's state by turning that state into checklist
 * statuses and applying each one to the label.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged

class FourDTEViewStep2Binder(
  private val view: FourDTEView,
  private val step2: Label,
) {

  /**
   * Suspends for as long as the state flow is collected, and applies a status only when it differs
   * from the one before it.
   */
  suspend fun bind() {
    FourDTEViewStep2StatusFlow(view.state, view)
      .distinctUntilChanged()
      .collect(FourDTEViewStep2Collector(step2))
  }
}
