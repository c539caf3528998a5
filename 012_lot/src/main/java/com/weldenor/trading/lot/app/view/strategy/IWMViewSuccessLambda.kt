/*
 * Keeps a label's success styling in step with the success flag of the view's state, passing each
 * changed flag to SuccessLabelCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class IWMViewSuccessLambda (
    private val view: IWMView,
    private val description: Label,
) {
    /**
     * Suspends while view.state is collected, and repeated equal flags are dropped before they
     * reach the label.
     */
    suspend fun invoke() {
        view.state.map { it.success }
            .distinctUntilChanged()
            .collect(SuccessLabelCollector(description))
    }
}
