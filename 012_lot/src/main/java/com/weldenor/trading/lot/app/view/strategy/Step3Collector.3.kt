/*
 * Writes each checklist step status it receives onto the step-three label inside an fx block.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

private class Step3Collector(
    private val step3: Ref.ObjectRef<Label>,
) : FlowCollector<ChecklistStepStatus> {
    override suspend fun emit(value: ChecklistStepStatus) {
        // The label is read inside the block at emit time, so it must be set before the first
        // status arrives, and a null element throws UninitializedPropertyAccessException.
        fx {
            (step3.element
                ?: throw UninitializedPropertyAccessException("lateinit property step3 has not been initialized"))
                .applyChecklistStepStatus(value)
        }
    }
}
