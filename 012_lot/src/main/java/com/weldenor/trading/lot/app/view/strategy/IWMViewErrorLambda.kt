/*
 * Keeps a label's error display in step with the error field of the view's state, passing each
 * changed value to ErrorLabelCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class IWMViewErrorLambda (
    private val view: IWMView,
    private val description: Label
) {
    /**
     * Suspends while view.state is collected, and repeated equal error values are dropped before
     * they reach the label.
     */
    suspend fun invoke() {
        view.state.map { it.error }
            .distinctUntilChanged()
            .collect(ErrorLabelCollector(description))
    }
}
