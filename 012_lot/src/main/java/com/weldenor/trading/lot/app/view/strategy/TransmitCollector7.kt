/*
 * Passes each IncomeTradeState's transmit flag to the downstream collector, emitting one Boolean
 * per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TransmitCollector7(private val downstream: FlowCollector<Boolean>) : FlowCollector<IncomeTradeState> {
    override suspend fun emit(value: IncomeTradeState) = downstream.emit(value.transmit);
}
