/*
 * Maps each state value to the weekday-time step's status and passes every changed status, inside
 * an fx block, to the label held in step1.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

suspend fun FourtyFiveDTEView.collectStep1Status(step1: Ref.ObjectRef<Label>) {
    state
        .map {
            // Only this step's status is compared below, so other state changes never touch the
            // label.
            it.strategyState.statusOf(ctrl.stepWeekdayTime)
        }
        .distinctUntilChanged()
        .collect { status ->
            fx {
                (step1.element ?: throw UninitializedPropertyAccessException("lateinit property step1 has not been initialized"))
                    .applyChecklistStepStatus(status)
            }
        }
}
