/*
 * Receives step 3 checklist statuses and applies each one to its label through
 * applyChecklistStepStatus, inside fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewStep3Collector(
  private val step3: Label,
) : FlowCollector<ChecklistStepStatus> {

  /**
   * Each value is applied as it arrives; skipping repeated statuses is left to the binder
   * upstream.
   */
  override suspend fun emit(value: ChecklistStepStatus) {
    fx { step3.applyChecklistStepStatus(value) }
  }
}
