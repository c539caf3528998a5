/*
 * Same wrapping as the bound lot collector: each value of T, which may be a nullable type, becomes
 * a LotTextFieldState emitted downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewBoundNullableLotCollector<T>(private val downstream: FlowCollector<LotTextFieldState>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(LotTextFieldState(value))
    }
}
