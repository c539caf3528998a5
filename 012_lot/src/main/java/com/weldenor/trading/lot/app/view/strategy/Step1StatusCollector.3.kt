/*
 * Turns the view's state flow into weekday-time step statuses, skips consecutive duplicates and
 * applies each change to the step1 label through Step1Emitter.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.distinctUntilChanged

internal class Step1StatusCollector(
    private val view: ZeroDTEOpeningPutIWMView,
    private val step1: Ref.ObjectRef<Label>,
) {
    suspend fun collectStatus() {
        WeekdayTimeStatusFlow(view.state, view).distinctUntilChanged().collect(Step1Emitter(step1))
    }
}
