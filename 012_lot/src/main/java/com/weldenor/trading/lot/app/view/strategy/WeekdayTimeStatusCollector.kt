/*
 * Turns each view state into the status of the weekday-time checklist step and forwards it to the
 * downstream collector, one status for each state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.FlowCollector

class WeekdayTimeStatusCollector(private val downstream: FlowCollector<ChecklistStepStatus>,
                                 private val view: FourDTEView) : FlowCollector<FourDTEState> {
    override suspend fun emit(value: FourDTEState) {
        val status = value.strategyState.statusOf(view.ctrl.stepWeekdayTime)
        downstream.emit(status)
    }
}
