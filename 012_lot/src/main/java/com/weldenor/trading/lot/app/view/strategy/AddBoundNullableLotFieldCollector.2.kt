/*
 * Wraps each upstream value in a LotTextFieldState and forwards it downstream, just as
 * AddBoundLotFieldCollector does.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class AddBoundNullableLotFieldCollector<T>(private val downstream: FlowCollector<LotTextFieldState>) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit(LotTextFieldState(value))
}
