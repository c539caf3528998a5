/*
 * Wraps each incoming Number in a LotTextFieldState<Int> for downstream; toInt truncates
 * fractions, so 3.7 becomes 3.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class TextFieldStateCollector<T>(private val downstream: FlowCollector<LotTextFieldState<Int>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(LotTextFieldState((value as Number).toInt()))
    }
}
