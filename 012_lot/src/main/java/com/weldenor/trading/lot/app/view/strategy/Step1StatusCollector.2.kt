/*
 * Renders each checklist step status it receives onto the step-one label, which is held in a
 * shared reference and read only when a status arrives.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class Step1StatusCollector(
    private val step1: Ref.ObjectRef<Label>,
) : FlowCollector<ChecklistStepStatus> {
    override suspend fun emit(status: ChecklistStepStatus) {
        // The reference is read inside the fx block at emission time, so the label must be set
        // before the first status arrives; a still-null element throws
        // UninitializedPropertyAccessException there instead of rendering.
        fx {
            // step1 is assigned late, once the label has been built
            applyChecklistStepStatus(
                step1.element ?: throw UninitializedPropertyAccessException("lateinit property step1 has not been initialized"),
                status,
            )
        }
    }
}
