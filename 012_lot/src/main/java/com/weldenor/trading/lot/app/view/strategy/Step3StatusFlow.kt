/*
 * Turns the state flow into a flow of step 3 statuses, one for each incoming state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class Step3StatusFlow(
  private val flow: Flow<FourtyFiveDTEState>,
  private val view: FourtyFiveDTEView
) : Flow<ChecklistStepStatus> {

  override suspend fun collect(
    collector: FlowCollector<ChecklistStepStatus>
  ) {
    flow.collect { state ->
      collector.emit(state.strategyState.statusOf(view.ctrl.stepOption))
    }
  }
}
