package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.FlowCollector

/** Maps each view state to the status of the weekday/time checklist step. */
internal class ZeroDTEClosingPutViewWeekdayTimeStatusCollector(
    private val downstream: FlowCollector<ChecklistStepStatus>,
    private val view: ZeroDTEClosingPutView
) : FlowCollector<ZeroDTEClosingPutViewState> {
    override suspend fun emit(value: ZeroDTEClosingPutViewState) {
        // The step is looked up through view.ctrl on every emission, not captured once.
        val status = value.strategyState.statusOf(view.ctrl.stepWeekdayTime)
        downstream.emit(status)
    }
}
