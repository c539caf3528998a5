/*
 * Wraps each received value, expected to be Int?, in a LotTextFieldState and emits it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewMap2Collector<T>(private val downstream: FlowCollector<LotTextFieldState<Int?>>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value is wrapped as well; a non-Int value makes the cast throw.
        downstream.emit(LotTextFieldState(value as Int?));
    }
}
