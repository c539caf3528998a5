/*
 * Maps each options view state to its long put strike's price text.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class LongPutPriceCollector(private val downstream: FlowCollector<String>) : FlowCollector<SmartEntryOptionsViewState> {
    override suspend fun emit(value: SmartEntryOptionsViewState) {
        // A missing strike emits an empty string.
        val priceDisplay = value.longPutStrike?.priceDisplay ?: ""
        downstream.emit(priceDisplay)
    }
}
