/*
 * Adapts an Int collector chain: each emitted integer becomes a LotTextFieldState passed to the
 * wrapped downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class LotTextFieldCollector(
    private val downstream: FlowCollector<LotTextFieldState<Int>>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        val state = LotTextFieldState(value)
        downstream.emit(state)
    }
}
