/*
 * Maps the view's state flow into step 3 statuses, one status for each state emitted.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewStep3StatusFlow(
  private val source: Flow<FourDTEState>,
  private val view: FourDTEView,
) : Flow<ChecklistStepStatus> {

  override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) {
    // stepOption is read from the controller again for every state, so a change to the option
    // takes effect only when the next state arrives.
    source.collect { state ->
      collector.emit(state.strategyState.statusOf(view.ctrl.stepOption))
    }
  }
}
