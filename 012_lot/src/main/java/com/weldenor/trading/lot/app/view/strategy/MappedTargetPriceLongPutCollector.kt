/*
 * Takes targetPriceLongPut from each incoming state and emits that Double downstream, suspending
 * until the downstream emit returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class MappedTargetPriceLongPutCollector(
    private val downstream: FlowCollector<Double>,
) : FlowCollector<SmartEntryViewState> {
    override suspend fun emit(value: SmartEntryViewState) {
        downstream.emit(value.targetPriceLongPut)
    }
}
