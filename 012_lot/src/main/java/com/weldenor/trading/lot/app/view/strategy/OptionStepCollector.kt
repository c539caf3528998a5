/*
 * Writes each ChecklistStepStatus onto the step2 label through applyChecklistStepStatus, reading
 * the label from a shared reference each time a status arrives.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class OptionStepCollector(
    private val step2: Ref.ObjectRef<Label?>,
) : FlowCollector<ChecklistStepStatus> {
    override suspend fun emit(value: ChecklistStepStatus) {
        fx {
            // step2 behaves like a lateinit label set up by the view
            val label = step2.element
                ?: throw UninitializedPropertyAccessException("lateinit property step2 has not been initialized")
            applyChecklistStepStatus(label, value)
        }
    }
}
