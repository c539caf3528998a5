/*
 * Wraps each incoming string, null included, in a LotTextFieldState and hands it to the downstream
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class AddBoundLotFieldCollector(
    private val downstream: FlowCollector<LotTextFieldState>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null input becomes the state's value as is.
        val newState = LotTextFieldState(value = value)
        downstream.emit(newState)
    }
}
