/*
 * Adapts a collector of entry-price field states so it can collect whole SmartEntryStocksState
 * values instead.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

class EntryPriceCollector<T>(private val downstream: FlowCollector<LotTextFieldState<XBigNum>>) : FlowCollector<SmartEntryStocksState> {
    override suspend fun emit(value: SmartEntryStocksState) {
        // Each state forwards only its entryPrice, and this call suspends until the downstream
        // collector has handled it.
        downstream.emit(value.entryPrice)
    }
}
