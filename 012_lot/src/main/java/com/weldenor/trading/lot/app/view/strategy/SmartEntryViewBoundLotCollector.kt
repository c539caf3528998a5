/*
 * Wraps each received value of any type T in a new LotTextFieldState and emits it downstream, one
 * per value.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewBoundLotCollector<T>(private val downstream: FlowCollector<LotTextFieldState>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(LotTextFieldState(value))
    }
}
