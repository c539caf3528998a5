/*
 * Passes each view state's short-call stop-loss downstream in order; null values are emitted as
 * they are, not skipped.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SlShortCallCollector(private val downstream: FlowCollector<Double?>) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.slShortCall)
    }
}
