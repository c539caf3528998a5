/*
 * Shows each checklist step status from a flow on one label through applyChecklistStepStatus, with
 * every update wrapped in fx so the JavaFX label changes on the FX thread.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

internal class ChecklistStepCollector(
    private val step1: Label
) : FlowCollector<ChecklistStepStatus> {
    override suspend fun emit(status: ChecklistStepStatus) {
        fx { step1.applyChecklistStepStatus(status) }
    }
}
