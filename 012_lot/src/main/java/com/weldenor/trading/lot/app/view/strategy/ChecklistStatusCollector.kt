package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.FlowCollector

/** A [FlowCollector] that applies one step's status to its label and its reason label on the FX thread. */
private class ChecklistStatusCollector(
    private val label: Label,
    private val reason: Label,
) : FlowCollector<ChecklistStepStatus> {

    override suspend fun emit(value: ChecklistStepStatus) {
        // Label updates must run on the FX thread, while emit is called from the collecting
        // coroutine.
        fx {
            applyChecklistStepStatus(label, value)
            // The reason label gets the same status styling as the step label, so both stay in
            // step.
            applyChecklistStepStatus(reason, value)
        }
    }
}
