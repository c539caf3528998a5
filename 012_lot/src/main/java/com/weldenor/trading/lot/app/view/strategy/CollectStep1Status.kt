/*
 * Watches the view's state for the weekday-time step status and shows each change on the step-one
 * label.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.distinctUntilChanged

private class CollectStep1Status(private val view: FourDTEView,
                                 private val step1: Ref.ObjectRef<Label?>) {
    /**
     * Equal statuses in a row are dropped, so the label is only updated when the status changes.
     */
    suspend fun collect() =
        WeekdayTimeStatusFlow(view.state, view)
            .distinctUntilChanged()
            .collect(Step1StatusCollector(step1))
}
