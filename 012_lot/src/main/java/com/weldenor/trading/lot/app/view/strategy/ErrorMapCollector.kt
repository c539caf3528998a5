/*
 * Adapts a downstream Boolean collector so that it can collect a flow of states.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

// Maps each IncomeTradeState to its error flag.
@PublishedApi
internal class ErrorMapCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // T is unconstrained, so this cast throws ClassCastException for any value that is not an
        // IncomeTradeState.
        value as IncomeTradeState
        downstream.emit(value.error)
    }
}
