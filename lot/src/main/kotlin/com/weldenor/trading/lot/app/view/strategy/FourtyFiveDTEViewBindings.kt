package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/*
 * The 45DTE screen's state followers. Each suspends while its flow emits and touches the screen
 * on the FX thread only when the mapped value changes.
 */

private suspend fun FourtyFiveDTEView.bindStep(step: ChecklistStep, label: Label) = state
    .map { it.strategyState.statusOf(step) }
    .distinctUntilChanged()
    .collect { fx { label.applyChecklistStepStatus(it) } }

/** Weekday and time window. */
internal suspend fun FourtyFiveDTEView.bindStep1(step1: Label) = bindStep(ctrl.stepWeekdayTime, step1)

/** Market condition (gap). */
internal suspend fun FourtyFiveDTEView.bindStep2(step2: Label) = bindStep(ctrl.stepGap, step2)

/** Option contracts. */
internal suspend fun FourtyFiveDTEView.bindStep3(step3: Label) = bindStep(ctrl.stepOption, step3)

/** The description turns red while the strategy reports an error. */
internal suspend fun FourtyFiveDTEView.bindDescription(description: Label) = state
    .map { it.error }
    .distinctUntilChanged()
    .collect { fx { description.pseudoClassStateChanged(errorPClass, it) } }

/** The description shows only while there is a message. */
internal suspend fun FourtyFiveDTEView.bindDescriptionState(description: Label) = state
    .map { it.message != null }
    .distinctUntilChanged()
    .collect { fx { description.isVisible = it } }

/** Rejected orders of the running trade, one error dialog at a time. */
internal suspend fun FourtyFiveDTEView.bindStrategyState() {
    // Flow collection is sequential, so the next alert reaches FourtyFiveDTEViewAlertCollector
    // only after its emit for the previous one has returned. This call suspends for as long as
    // alerts stays open, so it needs its own coroutine.
    ctrl.alerts.collect(FourtyFiveDTEViewAlertCollector)
}
