/*
 * Wraps each incoming XBigNum in a new LotTextFieldState and passes it downstream, one emit per
 * value.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class LotTextFieldStateCollector<T>(private val collector: FlowCollector<LotTextFieldState<XBigNum>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // LotTextFieldStateFlow uses T = XBigNum, so the cast holds there.
        val state = value as XBigNum
        collector.emit(LotTextFieldState(state));
    }
}
