/*
 * Narrows each AktienVwapState it receives to its stopLoss value and hands it to the wrapped
 * downstream collector, one emission per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewStopLossCollector(
    private val downstream: FlowCollector<LotTextFieldState<XBigNum>>
) : FlowCollector<AktienVwapState>
{
    /**
     * Exceptions thrown by downstream propagate out of this emit into the source's collect.
     */
    override suspend fun emit(value: AktienVwapState) {
        downstream.emit(value.stopLoss)
    }
}
