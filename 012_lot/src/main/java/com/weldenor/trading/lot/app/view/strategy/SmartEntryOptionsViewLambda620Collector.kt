/*
 * Casts each emitted value to SmartEntryOptionsViewState and forwards its short put option symbol,
 * or an empty string when the strike or option is null.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda620Collector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(
        value: T
    ) {
        downstream.emit((value as SmartEntryOptionsViewState).shortPutStrike?.option?.symbol ?: "")
    }
}
