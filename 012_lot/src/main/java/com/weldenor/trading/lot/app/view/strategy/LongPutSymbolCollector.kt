/*
 * Maps each options view state to its long put option symbol.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class LongPutSymbolCollector(private val downstream: FlowCollector<String>) : FlowCollector<SmartEntryOptionsViewState> {
    override suspend fun emit(value: SmartEntryOptionsViewState) {
        // A missing strike or option yields an empty string.
        val symbol = value.longPutStrike?.option?.symbol ?: ""
        downstream.emit(symbol)
    }
}
