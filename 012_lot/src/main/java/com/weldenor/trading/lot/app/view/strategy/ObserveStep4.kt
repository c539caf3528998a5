/*
 * Works like observeStep3, but takes the status of ctrl.stepOption from each state and shows it on
 * step4.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Only status changes reach the label, and this call stays suspended for as long as state keeps
 * emitting.
 */
suspend fun ZeroDTEOpeningPutIWMView.observeStep4(step4: Label) = state
    .map { it.strategyState.statusOf(ctrl.stepOption) }
    .distinctUntilChanged()
    .collect { fx { step4.applyChecklistStepStatus(it) } }
