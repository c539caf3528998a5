/*
 * Keeps the step 3 label in line with the view's state by turning that state into checklist
 * statuses and applying each one to the label.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged

class FourDTEViewStep3Binder(
  private val view: FourDTEView,
  private val step3: Label,
) {

  /**
   * distinctUntilChanged skips statuses equal to the last one, so a state change that leaves the
   * status the same does not touch the label.
   */
  suspend fun bind() {
    FourDTEViewStep3StatusFlow(view.state, view)
      .distinctUntilChanged()
      .collect(FourDTEViewStep3Collector(step3))
  }
}
