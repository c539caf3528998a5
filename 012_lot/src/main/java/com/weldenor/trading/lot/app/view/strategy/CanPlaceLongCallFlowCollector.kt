package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * One Boolean per upstream state, with no deduplication, so consecutive equal values all pass
 * through.
 */
class CanPlaceLongCallFlowCollector (private val downstream: FlowCollector<Boolean>) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        // Emits true when a long call cannot be placed
        downstream.emit(!value.canPlaceLongCall)
    }
}
