/*
 * Forwards each state's long-call strike price display, or an empty string when the strike or that
 * display is null.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class LongCallPriceCollector<T>(
    val target: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as SmartEntryOptionsViewState
        target.emit(state.longCallStrike?.priceDisplay ?: "")
    }
}
