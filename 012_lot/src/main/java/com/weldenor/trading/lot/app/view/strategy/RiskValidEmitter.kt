/*
 * Forwards each collected state's risk.valid flag to a Boolean collector, one emission per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class RiskValidEmitter<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any value that is not a SmartEntryStocksState throws ClassCastException here, whatever T
        // is.
        val state = value as SmartEntryStocksState

        state.risk.valid.let { downstream.emit(it) }
    }
}
