/*
 * Renders each incoming checklist step status onto the step-two label through a shared reference,
 * which is read only once a status is emitted.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class Step2StatusCollector(
    private val step2: Ref.ObjectRef<Label>,
) : FlowCollector<ChecklistStepStatus> {
    override suspend fun emit(status: ChecklistStepStatus) {
        // The label is taken from the reference inside the fx block at emission time; if nothing
        // has been assigned yet, the null element raises UninitializedPropertyAccessException, so
        // the label must exist before the first status.
        fx {
            // step2 is assigned late, once the label has been built
            applyChecklistStepStatus(
                step2.element ?: throw UninitializedPropertyAccessException("lateinit property step2 has not been initialized"),
                status,
            )
        }
    }
}
