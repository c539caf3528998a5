/*
 * Maps a flow of AktienVwapState to its stopLoss values in the same way as
 * AktienVwapViewStopLossFlow1.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewStopLossFlow2(private val source: Flow<AktienVwapState>) :
    Flow<LotTextFieldState<XBigNum>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<XBigNum>>) {
        // A new collector is made for each collect call, and source errors and cancellation reach
        // the caller unchanged.
        source.collect(AktienVwapViewStopLossCollector(collector))
    }
}
