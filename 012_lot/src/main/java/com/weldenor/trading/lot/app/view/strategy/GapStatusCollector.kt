/*
 * Maps each incoming view state to the status of the gap checklist step and passes it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.FlowCollector

class GapStatusCollector(private val downstream: FlowCollector<ChecklistStepStatus>,
                         private val view: FourDTEView) : FlowCollector<FourDTEState> {
    override suspend fun emit(value: FourDTEState) {
        // The step is looked up through view.ctrl on every emission.
        val status = value.strategyState.statusOf(view.ctrl.stepGap)
        downstream.emit(status)
    }
}
