/*
 * Forwards each view state's canPlaceShortCall flag to the downstream collector unchanged,
 * suspending until downstream accepts it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class CanPlaceShortCallMapCollector<T>(private val downstream: FlowCollector<Boolean>): FlowCollector<SmartEntryOptionsViewState> {
    override suspend fun emit(value: SmartEntryOptionsViewState) = downstream.emit(value.canPlaceShortCall)
}
