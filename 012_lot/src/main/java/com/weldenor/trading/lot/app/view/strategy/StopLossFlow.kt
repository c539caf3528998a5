/*
 * Exposes an untyped upstream flow as a flow of stopLoss field states by wrapping each incoming
 * collector in StopLossCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StopLossFlow(private val upstream: Flow<*>) : Flow<LotTextFieldState<XBigNum>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<XBigNum>>) {
        // A ClassCastException raised inside StopLossCollector propagates out of this collect
        // call.
        upstream.collect(StopLossCollector(collector))
    }
}
