/*
 * Drives the trades label's error styling from the view state and suspends in run while that state
 * keeps emitting.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.distinctUntilChanged

internal class TradesUpdater(
    private val view: OpeningStockView,
    private val trades: Ref.ObjectRef<Label>
) {
    suspend fun run() {
        // distinctUntilChanged drops repeated flags, so the label is restyled only when the error
        // flag flips.
        TradesErrorFlow(view.state)
            .distinctUntilChanged()
            .collect(TradesCollector(trades))
    }
}
