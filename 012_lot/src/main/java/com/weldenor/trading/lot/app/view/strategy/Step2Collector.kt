/*
 * Flow collector that applies each emitted checklist step status to the label held in step2,
 * inside an fx block.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class Step2Collector<T>(
    private val step2: Ref.ObjectRef<Label>
) : FlowCollector<ChecklistStepStatus> {
    /**
     * Throws UninitializedPropertyAccessException while step2 holds null, so the label must be set
     * before the first status.
     */
    override suspend fun emit(value: ChecklistStepStatus) {
        fx {
            (step2.element ?: throw UninitializedPropertyAccessException("lateinit property step2 has not been initialized"))
                .applyChecklistStepStatus(value)
        }
    }
}
