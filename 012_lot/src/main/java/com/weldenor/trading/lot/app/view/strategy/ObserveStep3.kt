/*
 * Keeps the step3 label styled with the checklist status of ctrl.stepStaleEntities, recomputed
 * from every state the view emits.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Consecutive equal statuses are dropped, so the label is only updated on a real change; collect
 * keeps the caller suspended while state emits.
 */
suspend fun ZeroDTEOpeningPutIWMView.observeStep3(step3: Label) = state
    .map { it.strategyState.statusOf(ctrl.stepStaleEntities) }
    .distinctUntilChanged()
    .collect { fx { step3.applyChecklistStepStatus(it) } }
