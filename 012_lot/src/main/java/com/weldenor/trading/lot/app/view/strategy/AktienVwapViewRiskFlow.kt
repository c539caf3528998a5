/*
 * Turns a flow of AktienVwapState into a flow of its risk values by wrapping the given collector
 * in AktienVwapViewRiskCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewRiskFlow(private val source: Flow<AktienVwapState>) :
    Flow<LotTextFieldState<XBigNum>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<XBigNum>>) {
        // Each collect call starts its own collection of source, and it finishes when that
        // collection finishes.
        source.collect(AktienVwapViewRiskCollector(collector))
    }
}
