/*
 * Forwards each state's long-call option symbol, or an empty string when the strike, option or
 * symbol is null.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class LongCallSymbolCollector<T>(
    val target: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as SmartEntryOptionsViewState
        target.emit(state.longCallStrike?.option?.symbol ?: "")
    }
}
