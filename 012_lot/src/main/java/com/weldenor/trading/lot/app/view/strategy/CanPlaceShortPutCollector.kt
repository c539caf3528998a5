package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts every state to downstream one to one, with no filtering or deduplication of repeated
 * values.
 */
class CanPlaceShortPutCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<SmartEntryViewState> {
    // Emits true when a short put cannot be placed.
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(!value.canPlaceShortPut)
    }
}
