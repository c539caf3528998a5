/*
 * Wraps each upstream value, null included, in a LotTextFieldState and forwards it to the wrapped
 * collector, one emission per value.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class AddBoundNullableLotFieldMapCollector(
    private val thisUnsafeFlow: FlowCollector<LotTextFieldState>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        thisUnsafeFlow.emit(LotTextFieldState(value))
    }
}
