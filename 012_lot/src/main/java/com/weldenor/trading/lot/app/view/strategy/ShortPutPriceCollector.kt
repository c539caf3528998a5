/*
 * Forwards each view state's short put strike priceDisplay downstream, or an empty string when
 * shortPutStrike is null.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ShortPutPriceCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.shortPutStrike?.priceDisplay ?: "")
    }
}
