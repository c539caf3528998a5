/*
 * Exposes a flow of FourtyFiveDTEState as a flow of ChecklistStepStatus for step 2.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class Step2StatusFlow(
  private val flow: Flow<FourtyFiveDTEState>,
  private val view: FourtyFiveDTEView
) : Flow<ChecklistStepStatus> {

  override suspend fun collect(
    collector: FlowCollector<ChecklistStepStatus>
  ) {
    // Each collect subscribes to the source flow again, and Step2StatusCollector receives both the
    // downstream collector and the view.
    flow.collect(Step2StatusCollector(collector, view))
  }
}
