/*
 * Maps each upstream view state to its canPlaceShortCall flag as a Boolean flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CanPlaceShortCallFlow(private val upstream: Flow<SmartEntryOptionsViewState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect restarts upstream collection.
        upstream.collect(CanPlaceShortCallMapCollector<SmartEntryOptionsViewState>(collector))
    }
}
