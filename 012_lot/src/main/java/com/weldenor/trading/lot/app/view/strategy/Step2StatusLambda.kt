/*
 * Keeps the step-two label in line with the strategy by mapping view.state to step statuses,
 * dropping repeats, and handing each new status to a Step2Collector built on the label reference.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class Step2StatusLambda(private val view: ZeroDTEOpeningPutIWMView,
                                 private val step2: Ref.ObjectRef<Label>) {
    suspend fun execute() {
        // Suspends for as long as view.state keeps emitting, and distinctUntilChanged lets equal
        // consecutive statuses reach the collector only once.
        view.state
            .step2StatusFlow()
            .distinctUntilChanged()
            .collect(Step2Collector(step2))
    }

    private fun Flow<ZeroDTEOpeningPutIWMState>.step2StatusFlow(
    ): Flow<ChecklistStepStatus> = Step2StatusFlow(source = this, view = view)
}
