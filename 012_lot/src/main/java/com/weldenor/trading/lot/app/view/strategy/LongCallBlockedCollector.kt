/*
 * Forwards the negation of each state's canPlaceLongCall flag downstream, so true means blocked.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class LongCallBlockedCollector<T>(
    val target: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values of any other type make this cast throw.
        val state = value as SmartEntryOptionsViewState
        target.emit(!state.canPlaceLongCall)
    }
}
