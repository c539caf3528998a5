/*
 * Emits the long call strike's price display text for each view state, or an empty string whenever
 * that lookup chain yields null.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class LongCallPriceFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.longCallStrike?.priceDisplay ?: "")
    }
}
