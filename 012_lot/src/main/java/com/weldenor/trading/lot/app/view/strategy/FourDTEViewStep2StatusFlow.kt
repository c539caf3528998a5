/*
 * Maps the view's state flow into step 2 statuses, leaving each state-to-status conversion to
 * FourDTEViewStep2Mapper.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewStep2StatusFlow(
  private val source: Flow<FourDTEState>,
  private val view: FourDTEView,
) : Flow<ChecklistStepStatus> {

  override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) {
    // Each collect starts a new collection of the source, with a fresh mapper around the given
    // collector.
    source.collect(FourDTEViewStep2Mapper(collector, view))
  }
}
