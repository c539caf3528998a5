package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/*
 * The 4DTE screen's state followers. Each suspends while the state flow emits and touches its
 * label on the FX thread only when the mapped value changes.
 */

private suspend fun FourDTEView.collectStep(step: ChecklistStep, label: Label) = state
    .map { it.strategyState.statusOf(step) }
    .distinctUntilChanged()
    .collect { fx { label.applyChecklistStepStatus(it) } }

/** Weekday and time window. */
internal suspend fun FourDTEView.collectStep1(step1: Label) = collectStep(ctrl.stepWeekdayTime, step1)

/** Market condition (gap). */
internal suspend fun FourDTEView.collectStep2(step2: Label) = collectStep(ctrl.stepGap, step2)

/** Option contract. */
internal suspend fun FourDTEView.collectStep3(step3: Label) = collectStep(ctrl.stepOption, step3)

/** The description turns red while the strategy reports an error. */
internal suspend fun FourDTEView.collectDescription(description: Label) = state
    .map { it.error }
    .distinctUntilChanged()
    .collect { fx { description.pseudoClassStateChanged(errorPClass, it) } }

/** The description shows only while there is a message. */
internal suspend fun FourDTEView.collectDescriptionMessage(description: Label) = state
    .map { it.message != null }
    .distinctUntilChanged()
    .collect { fx { description.isVisible = it } }
