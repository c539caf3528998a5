/*
 * Casts each received value to SmartEntryViewState and emits its maxDeviationShortCall downstream,
 * suspending until the downstream collector returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class MaxDeviationShortCallFlowCollector<T>(private val downstream: FlowCollector<Double?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        return downstream.emit((value as SmartEntryViewState).maxDeviationShortCall)
    }
}
