/*
 * Wraps each incoming Double in a new LotTextFieldState and emits it downstream, one state per
 * value.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class TextFieldStateMapCollector(private val downstream: FlowCollector<LotTextFieldState<Double>>) :
    FlowCollector<Double> {
    override suspend fun emit(value: Double) {
        downstream.emit(LotTextFieldState(value))
    }
}
