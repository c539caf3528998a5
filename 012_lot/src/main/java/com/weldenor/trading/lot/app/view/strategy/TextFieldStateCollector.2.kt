package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class TextFieldStateCollector<T>(private val downstream: FlowCollector<LotTextFieldState<Int>>)
    : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Wraps each numeric amount in a text field state with default settings
        val amount = (value as Number).toInt()
        downstream.emit(LotTextFieldState(amount))
    }
}
