/*
 * Derives the step 1 status from each emission of the view's state and pushes changes to the label
 * through fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Keeps the step 1 checklist label in sync with its status. */
internal suspend fun ZeroDTEClosingPutView.watchStep1(step1: Label) {
    // distinctUntilChanged drops repeated statuses, so the label is restyled only when step 1's
    // status differs from the previous one.
    state
        .map { it.strategyState.statusOf(ctrl.step1) }
        .distinctUntilChanged()
        .collect { status -> fx { step1.applyChecklistStepStatus(status) } }
}
