/*
 * Casts each value to SmartEntryOptionsViewState and forwards the short put strike's priceDisplay,
 * substituting an empty string when the strike or display is null.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda622Collector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(
        value: T
    ) {
        downstream.emit((value as SmartEntryOptionsViewState).shortPutStrike?.priceDisplay ?: "")
    }
}
