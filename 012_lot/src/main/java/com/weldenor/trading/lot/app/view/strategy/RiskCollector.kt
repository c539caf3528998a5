/*
 * Forwards only the risk field of each upstream SmartEntryEquitiesState to a collector of
 * LotTextFieldState values.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class RiskCollector<T> (private val downstream: FlowCollector<LotTextFieldState<XBigNum>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other upstream value type makes this cast throw ClassCastException.
        val state = value as SmartEntryEquitiesState
        downstream.emit(state.risk)
    }

}
