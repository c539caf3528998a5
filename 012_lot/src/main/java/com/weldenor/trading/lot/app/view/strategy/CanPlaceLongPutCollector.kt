package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Downstream receives the negation: a state with canPlaceLongPut = false emits true.
 */
class CanPlaceLongPutCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<SmartEntryOptionsViewState> {
    override suspend fun emit(value: SmartEntryOptionsViewState) {
        // Emits true when a long put cannot be placed.
        downstream.emit(!value.canPlaceLongPut)
    }
}
