/*
 * Watches view states for the status of the controller's current step option and hands each change
 * to a ClosingStepCollector that updates the step3 label.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private class StepStatusWatcher(
    private val view: ZeroDTEClosingPutView,
    private val step3: Label,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        view.state
            .map { it.strategyState.statusOf(view.ctrl.stepOption) }
            .distinctUntilChanged()
            .collect(ClosingStepCollector(step3))
    }
}
