/*
 * Keeps the description label's error display in step with the view state and suspends in run
 * while that state keeps emitting.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.distinctUntilChanged

internal class DescriptionErrorUpdater(
    private val view: OpeningStockView,
    private val description: Ref.ObjectRef<Label>
) {
    suspend fun run() {
        // The label is read from the Ref once, when run starts, so it must be assigned before run
        // is called.
        DescriptionErrorFlow(view.state)
            .distinctUntilChanged()
            .collect(DescriptionCollector(description.element))
    }
}
