/*
 * Emits one LotTextFieldState per incoming Int, built from that value alone, so 5 becomes
 * LotTextFieldState(5).
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewInitLambda8Map2Collector<T>(
    private val collector: FlowCollector<LotTextFieldState<Int>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        collector.emit(LotTextFieldState(value))
    }
}
