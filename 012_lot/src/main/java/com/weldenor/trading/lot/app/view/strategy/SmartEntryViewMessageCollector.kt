/*
 * Forwards the message string of each SmartEntryViewState to the downstream collector, emitting
 * once per received state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewMessageCollector(private val downstream: FlowCollector<String>) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.message)
    }
}
