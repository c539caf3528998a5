/*
 * Emits the short put option's symbol for every view state, or an empty string whenever the
 * strike-to-symbol lookup yields null.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ShortPutSymbolFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.shortPutStrike?.option?.symbol ?: "")
    }

}
