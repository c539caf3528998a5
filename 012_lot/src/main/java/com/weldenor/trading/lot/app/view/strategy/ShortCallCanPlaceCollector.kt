package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the inverse of CanPlaceShortCallMapCollector's value, one emission per upstream state,
 * duplicates included.
 */
class ShortCallCanPlaceCollector<T>(private val downstream: FlowCollector<Boolean>): FlowCollector<SmartEntryOptionsViewState> {
    // Emits true while a short call cannot be placed
    override suspend fun emit(value: SmartEntryOptionsViewState) {
        downstream.emit(!value.canPlaceShortCall)
    }
}
