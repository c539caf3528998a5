/*
 * Drives the step-one label from the view's state by turning each state into the weekday-time step
 * status and rendering it.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun ZeroDTEOpeningPut21View.collectStep1Status(step1: Ref.ObjectRef<Label>) {
    // distinctUntilChanged skips a status equal to the previous one, so the label is not
    // re-rendered needlessly.
    val flow = StepWeekdayTimeStatusFlow(
        this.state,
        this,
    ).distinctUntilChanged()

    flow.collect(
        Step1StatusCollector(
            step1 = step1,
        ),
    )
}
