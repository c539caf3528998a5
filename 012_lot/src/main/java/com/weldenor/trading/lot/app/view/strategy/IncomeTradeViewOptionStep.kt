/*
 * Keeps the step2 label in line with the option step status of the view's state, skipping repeated
 * equal statuses.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun IncomeTradeView.collectOptionStep(step2: Ref.ObjectRef<Label?>) =
    OptionStepStatusFlow(state)
        .distinctUntilChanged()
        .collect(OptionStepCollector(step2 = step2))
