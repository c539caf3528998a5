/*
 * Derives the step 2 status from ctrl.stepRoc10 on each emission of the view's state and pushes
 * changes to the label through fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Keeps the step 2 (ROC 10) checklist label in sync with its status. */
internal suspend fun ZeroDTEClosingPutView.watchStep2(step2: Label) {
    // collect suspends while state keeps emitting, and repeated statuses are filtered out first,
    // so fx runs only when the status actually changes.
    state
        .map { it.strategyState.statusOf(ctrl.stepRoc10) }
        .distinctUntilChanged()
        .collect { status -> fx { step2.applyChecklistStepStatus(status) } }
}
