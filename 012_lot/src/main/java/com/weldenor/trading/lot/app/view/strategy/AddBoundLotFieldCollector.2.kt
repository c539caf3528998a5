/*
 * Wraps each value from an upstream flow in a LotTextFieldState and passes it straight to the
 * downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class AddBoundLotFieldCollector<T>(private val downstream: FlowCollector<LotTextFieldState>) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit(LotTextFieldState(value))
}
