/*
 * Keeps the description label's error styling in step with the view's state by feeding
 * view.state's error flags through distinctUntilChanged into ErrorStyleCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged

import kotlin.jvm.internal.Ref

class ErrorStateWatcher(
    private val view: SpxIronCondorView,
    private val description: Ref.ObjectRef<Label>,
) {
    /**
     * Suspends for as long as view.state keeps emitting.
     */
    suspend operator fun invoke() {
        ErrorFlagFlow(source = view.state).distinctUntilChanged().collect(
            ErrorStyleCollector(description = description)
        )
    }
}
