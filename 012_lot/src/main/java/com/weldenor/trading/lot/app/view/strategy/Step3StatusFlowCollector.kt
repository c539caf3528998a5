/*
 * For each strategy state, asks the state's strategyState for the status of the view's stepRoc3
 * control and emits it downstream, so every state yields exactly one status.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlinx.coroutines.flow.FlowCollector

class Step3StatusFlowCollector(
    private val collector: FlowCollector<ChecklistStepStatus>,
    private val view: ZeroDTEOpeningPutIWMView
) : FlowCollector<ZeroDTEOpeningPutIWMState> {
    override suspend fun emit(value: ZeroDTEOpeningPutIWMState) {
        val status = value.strategyState.statusOf(view.ctrl.stepRoc3)
        collector.emit(status)
    }
}
