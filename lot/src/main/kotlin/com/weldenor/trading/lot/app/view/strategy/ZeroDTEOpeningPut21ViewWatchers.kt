package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Keeps the weekday/time checklist label in sync with its step status. */
internal suspend fun ZeroDTEOpeningPut21View.watchStep1(step1: Label) {
    // distinctUntilChanged restyles the label only when this step's status changes, not on every
    // state emission; the label itself is touched only inside fx, on the JavaFX thread.
    state
        .map { it.strategyState.statusOf(ctrl.stepWeekdayTime) }
        .distinctUntilChanged()
        .collect { status -> fx { step1.applyChecklistStepStatus(status) } }
}

/** Keeps the market-condition (move up) checklist label in sync with its step status. */
internal suspend fun ZeroDTEOpeningPut21View.watchStep2(step2: Label) {
    state
        .map { it.strategyState.statusOf(ctrl.stepMoveUp) }
        .distinctUntilChanged()
        .collect { status -> fx { step2.applyChecklistStepStatus(status) } }
}

/** Keeps the option checklist label in sync with its step status. */
internal suspend fun ZeroDTEOpeningPut21View.watchStep3(step3: Label) {
    state
        .map { it.strategyState.statusOf(ctrl.stepOption) }
        .distinctUntilChanged()
        .collect { status -> fx { step3.applyChecklistStepStatus(status) } }
}

/** Marks the description label as an error while the strategy reports one. */
internal suspend fun ZeroDTEOpeningPut21View.watchDescription(description: Label) {
    // The error flag is passed as the pseudo-class state, so the class is removed again as soon as
    // error turns false.
    state
        .map { it.error }
        .distinctUntilChanged()
        .collect { error -> fx { description.pseudoClassStateChanged(errorPClass, error) } }
}

/** Marks the description label as a success once the trade was placed. */
internal suspend fun ZeroDTEOpeningPut21View.refreshDescription(description: Label) {
    // Like the error class, success is switched off again when the flag goes back to false.
    state
        .map { it.success }
        .distinctUntilChanged()
        .collect { success -> fx { description.pseudoClassStateChanged(successPClass, success) } }
}

/** Evaluates the preconditions once when the view opens; later runs need the recheck button. */
internal fun ZeroDTEOpeningPut21View.refreshChecklist() {
    ctrl.recheckPreconditions()
}
