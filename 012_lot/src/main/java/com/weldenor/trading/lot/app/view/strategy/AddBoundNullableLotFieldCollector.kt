/*
 * Forwards each incoming string, null included, downstream as a LotTextFieldState, just as
 * AddBoundLotFieldCollector does.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class AddBoundNullableLotFieldCollector(
    private val downstream: FlowCollector<LotTextFieldState>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val newState = LotTextFieldState(value = value)
        // Returns only after downstream has handled the state.
        downstream.emit(newState)
    }
}
