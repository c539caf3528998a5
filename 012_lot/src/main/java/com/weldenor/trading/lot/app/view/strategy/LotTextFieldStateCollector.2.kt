/*
 * Wraps each integer it receives in a LotTextFieldState and passes it to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class LotTextFieldStateCollector(private val downstream: FlowCollector<LotTextFieldState<Int>>) :
    FlowCollector<Int> {
    /**
     * Forwards every value, zero and negatives included, without filtering.
     */
    override suspend fun emit(value: Int) = downstream.emit(LotTextFieldState(value))
}
