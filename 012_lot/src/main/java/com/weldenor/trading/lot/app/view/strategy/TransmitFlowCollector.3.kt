/*
 * Forwards the transmit flag of each received state to the wrapped Boolean collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TransmitFlowCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values that are not SmartEntryEquitiesState throw ClassCastException.
        val entryState = value as SmartEntryEquitiesState
        collector.emit(entryState.transmit)
    }
}
