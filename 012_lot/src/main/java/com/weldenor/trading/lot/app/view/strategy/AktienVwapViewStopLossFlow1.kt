/*
 * Turns a flow of AktienVwapState into a flow of its stopLoss values.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewStopLossFlow1(private val source: Flow<AktienVwapState>) :
    Flow<LotTextFieldState<XBigNum>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<XBigNum>>) {
        // Nothing is filtered, so consecutive states with equal stopLoss values are all passed on.
        source.collect(AktienVwapViewStopLossCollector(collector))
    }
}
