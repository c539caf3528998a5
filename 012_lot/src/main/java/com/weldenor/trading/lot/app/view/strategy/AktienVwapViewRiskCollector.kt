/*
 * Narrows each AktienVwapState it receives to its risk value and passes that on to the wrapped
 * downstream collector, one emission per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewRiskCollector(
    private val downstream: FlowCollector<LotTextFieldState<XBigNum>>
) : FlowCollector<AktienVwapState>
{
    /**
     * Returns only after downstream.emit returns, so a slow downstream holds back the source.
     */
    override suspend fun emit(value: AktienVwapState) {
        downstream.emit(value.risk)
    }
}
