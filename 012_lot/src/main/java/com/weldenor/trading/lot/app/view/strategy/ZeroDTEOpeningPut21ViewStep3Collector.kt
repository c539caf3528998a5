/*
 * Applies each incoming step 3 status to its label inside the fx block, and fails if the label
 * holder is still empty when a status arrives.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Коллектор [ChecklistStepStatus] для шага 3 (Option).
 */
internal class ZeroDTEOpeningPut21ViewStep3Collector(
    private val step3: Ref.ObjectRef<Label?>,
) : FlowCollector<ChecklistStepStatus> {
    override suspend fun emit(status: ChecklistStepStatus) {
        // The label is read from the holder inside the block on every emit, so a label set after
        // collection began is still used; an empty holder throws
        // UninitializedPropertyAccessException.
        fx {
            (step3.element ?: throw UninitializedPropertyAccessException("lateinit property step3 has not been initialized"))
                .applyChecklistStepStatus(status)
        }
    }
}
