/*
 * Builds one LotTextFieldState from each incoming value and passes it downstream in arrival order.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.FlowCollector

class TextFieldStateFlowCollector<T>(private val downstream: FlowCollector<LotTextFieldState<XBigNum>>) :
    FlowCollector<T> {
    /**
     * The cast fails for any value that is not an XBigNum.
     */
    override suspend fun emit(value: T) = downstream.emit(LotTextFieldState(value as XBigNum))
}
