/*
 * Casts each untyped value to FourtyFiveDTEState and forwards its gap-step status to the wrapped
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.FlowCollector

class StepGapMapCollector(
    private val collector: FlowCollector<ChecklistStepStatus>,
    private val view: FourtyFiveDTEView,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any other type, including null, makes the cast throw.
        collector.emit((value as FourtyFiveDTEState).strategyState.statusOf(view.ctrl.stepGap))
    }
}
