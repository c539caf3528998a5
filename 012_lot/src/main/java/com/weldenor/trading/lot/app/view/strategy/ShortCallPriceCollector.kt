/*
 * Forwards each view state's short call strike priceDisplay to a String collector, and emits an
 * empty string when no strike is set.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ShortCallPriceCollector<T>(private val downstream: FlowCollector<String>): FlowCollector<SmartEntryOptionsViewState> {
    override suspend fun emit(value: SmartEntryOptionsViewState) {
        downstream.emit(value.shortCallStrike?.priceDisplay.orEmpty())
    }
}
