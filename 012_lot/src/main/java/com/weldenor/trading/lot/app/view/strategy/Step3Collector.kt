/*
 * Applies each emitted step 3 status to the label held in a shared reference, with the label work
 * done inside fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class Step3Collector(private val step3: Ref.ObjectRef<Label>) :
  FlowCollector<ChecklistStepStatus> {

  override suspend fun emit(value: ChecklistStepStatus) {
    fx {
      val label: Label = step3.element
        ?: throw UninitializedPropertyAccessException("lateinit property step3 has not been initialized")
      label.applyChecklistStepStatus(value)
    }
  }
}
