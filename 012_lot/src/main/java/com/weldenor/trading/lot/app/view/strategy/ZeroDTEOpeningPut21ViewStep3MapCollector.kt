/*
 * Maps each state to the checklist status of the Option step and emits it downstream; it does for
 * step 3 what the Move Up map collector does for step 2.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Маппит [ZeroDTEOpeningPut21State] в [ChecklistStepStatus] для шага 3 (Option).
 */
class ZeroDTEOpeningPut21ViewStep3MapCollector(
    private val downstream: FlowCollector<ChecklistStepStatus>,
    private val view: ZeroDTEOpeningPut21View,
) : FlowCollector<ZeroDTEOpeningPut21State> {
    /**
     * Each value maps one to one; repeated statuses pass through unfiltered, so any deduplication
     * must come later in the chain.
     */
    override suspend fun emit(value: ZeroDTEOpeningPut21State) {
        downstream.emit(value.strategyState.statusOf(view.ctrl.stepOption))
    }
}
