/*
 * Drives the description and summary labels of one checklist step from the view's state. The
 * step's status messages become a property that is bound to the description text. A second flow of
 * step label values goes to StepLabelCollector, which receives both labels.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.scene.control.Label

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

class StepStatusWatcher(
    private val view: SpxIronCondorView,
    private val step: ChecklistStep,
    private val description: Label,
    private val summary: Label,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // distinctUntilChanged keeps repeated equal messages from reaching the property.
        val messageFlow = StepStatusFlow(source = view.state, step = step).distinctUntilChanged()
        val messageProperty = scope.toProperty(messageFlow)
        fx {
            // The binding is set before the collect below because that collect suspends until
            // view.state completes, and code placed after it would not run until then.
            description.textProperty().bind(messageProperty)
        }
        StepLabelFlow(source = view.state, step = step).distinctUntilChanged().collect(
            StepLabelCollector(
                summary = summary,
                description = description,
            )
        )
    }
}
