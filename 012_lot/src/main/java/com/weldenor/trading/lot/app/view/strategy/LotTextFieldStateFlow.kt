/*
 * Adapts a flow of XBigNum values into LotTextFieldState values, leaving the per-value wrapping to
 * LotTextFieldStateCollector. Nothing is buffered or shared, so each collect call collects the
 * source again.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LotTextFieldStateFlow(private val flow: Flow<XBigNum>) : Flow<LotTextFieldState<XBigNum>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<XBigNum>>) {
        flow.collect(LotTextFieldStateCollector<XBigNum>(collector))
    }
}
