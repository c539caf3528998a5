/*
 * Wraps each incoming nullable Int in a new LotTextFieldState and emits it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMViewStateCollector<T>(
    private val collector: FlowCollector<LotTextFieldState<Int?>>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // T must be Int or null at runtime; null passes the cast and yields a state holding null.
        collector.emit(LotTextFieldState<Int?>(value as Int?))
    }
}
