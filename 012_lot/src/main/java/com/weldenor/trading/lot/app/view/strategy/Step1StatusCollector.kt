/*
 * Applies each checklist step status to the step-one label inside the fx block. The label comes
 * from a shared reference that is filled in after this collector is built.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class Step1StatusCollector(
    private val step1: Ref.ObjectRef<Label?>
) : FlowCollector<ChecklistStepStatus> {
    override suspend fun emit(status: ChecklistStepStatus) {
        // The reference is read inside the block, so the label must be set by the time the block
        // runs.
        fx {
            // the label is assigned late; reaching here before that is an error
            val label = step1.element
                ?: throw UninitializedPropertyAccessException("lateinit property step1 has not been initialized")
            // Emit returns only after the fx block has finished.
            applyChecklistStepStatus(label, status)
        }
    }
}
