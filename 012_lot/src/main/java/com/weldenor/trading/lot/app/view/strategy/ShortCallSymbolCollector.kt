/*
 * Forwards the option symbol of each view state's short call strike, and emits an empty string if
 * the strike or its option is null.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ShortCallSymbolCollector<T>(private val downstream: FlowCollector<String>): FlowCollector<SmartEntryOptionsViewState> {
    override suspend fun emit(value: SmartEntryOptionsViewState) {
        downstream.emit(value.shortCallStrike?.option?.symbol.orEmpty())
    }
}
