package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert
import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Keeps the weekday/time checklist label in sync with its step status. */
internal suspend fun ZeroDTEClosingPutView.observeStep1(step1: Label) {
    // Each step label is restyled only when its own step status changes, not on every state
    // emission.
    state
        .map { it.strategyState.statusOf(ctrl.stepWeekdayTime) }
        .distinctUntilChanged()
        .collect { status -> fx { step1.applyChecklistStepStatus(status) } }
}

/** Keeps the ROC-10 checklist label in sync with its step status. */
internal suspend fun ZeroDTEClosingPutView.observeStep2(step2: Label) {
    state
        .map { it.strategyState.statusOf(ctrl.stepRoc10) }
        .distinctUntilChanged()
        .collect { status -> fx { step2.applyChecklistStepStatus(status) } }
}

/** Keeps the option checklist label in sync with its step status. */
internal suspend fun ZeroDTEClosingPutView.observeStep3(step3: Label) {
    state
        .map { it.strategyState.statusOf(ctrl.stepOption) }
        .distinctUntilChanged()
        .collect { status -> fx { step3.applyChecklistStepStatus(status) } }
}

/** Marks the description label as an error while the strategy reports one. */
internal suspend fun ZeroDTEClosingPutView.observeDescription(description: Label) {
    // The error and success pseudo-classes are set by separate watchers, each from its own flag.
    state
        .map { it.error }
        .distinctUntilChanged()
        .collect { error -> fx { description.pseudoClassStateChanged(errorPClass, error) } }
}

/** Marks the description label as a success once the order was placed. */
internal suspend fun ZeroDTEClosingPutView.observeDescriptionVisibility(description: Label) {
    // This only toggles the success pseudo-class; it does not change isVisible.
    state
        .map { it.success }
        .distinctUntilChanged()
        .collect { success -> fx { description.pseudoClassStateChanged(successPClass, success) } }
}

/**
 * Shows a blocking error dialog for each rejected-order alert of the strategy or its scheduled
 * task; alerts queue up and are shown one at a time.
 */
internal suspend fun ZeroDTEClosingPutView.observeState() {
    // While a dialog is open the collector is blocked, so later alerts wait in the flow and are
    // shown in order.
    ctrl.alerts.collect { alert ->
        fx {
            Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("zeroDteClosingPut.orderRejected.title")
                headerText = strategyString("zeroDteClosingPut.orderRejected.header")
                contentText = alert.render()
            }.applyLotStyle().showAndWait()
        }
    }
}
