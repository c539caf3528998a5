/*
 * Turns each strategy state into the status of the view controller's weekday-time step and passes
 * that status to the wrapped collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.FlowCollector

internal class StepWeekdayTimeStatusCollector(
    private val downstream: FlowCollector<ChecklistStepStatus>,
    private val view: ZeroDTEOpeningPut21View,
) : FlowCollector<ZeroDTEOpeningPut21State> {
    override suspend fun emit(value: ZeroDTEOpeningPut21State) {
        // Emitting suspends until the downstream collector has handled the status.
        downstream.emit(value.strategyState.statusOf(view.ctrl.stepWeekdayTime))
    }
}
