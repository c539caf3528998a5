/*
 * Derives a step-status flow by looking up the weekday-time step in each upstream state's strategy
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WeekdayTimeStatusFlow(
  private val upstream: Flow<ZeroDTEOpeningPutIWMState>,
  private val view: ZeroDTEOpeningPutIWMView,
) : Flow<ChecklistStepStatus>{
  override suspend fun collect(collector: FlowCollector<ChecklistStepStatus>) {
    upstream.collect { st ->
      val status = st.strategyState.statusOf(view.ctrl.stepWeekdayTime)
      collector.emit(status)
    }
  }
}
