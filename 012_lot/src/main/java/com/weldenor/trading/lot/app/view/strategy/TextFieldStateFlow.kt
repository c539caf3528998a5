/*
 * Wraps each XBigNum from the source flow in a new LotTextFieldState, so every numeric update
 * reaches collectors as a text field state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TextFieldStateFlow(private val source: Flow<XBigNum>) : Flow<LotTextFieldState<XBigNum>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<XBigNum>>) {
        // Suspends until the source flow completes.
        source.collect(TextFieldStateFlowCollector(collector))
    }
}
