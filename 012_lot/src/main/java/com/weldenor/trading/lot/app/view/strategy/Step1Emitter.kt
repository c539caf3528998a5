/*
 * Applies each incoming checklist step status to the step1 label inside an fx block, throwing if
 * the label reference is still unset.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class Step1Emitter(
  private val step1: Ref.ObjectRef<Label>,
) : FlowCollector<ChecklistStepStatus> {
  override suspend fun emit(status: ChecklistStepStatus) {
    fx {
      // the label behaves like a lateinit property and must be set before statuses arrive
      val label: Label = step1.element
        ?: throw UninitializedPropertyAccessException("lateinit property step1 has not been initialized")
      applyChecklistStepStatus(label, status)
    }
  }
}
