/*
 * Forwards each emitted state's success flag to the downstream Boolean collector, suspending until
 * it has handled the value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SuccessStateMapCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<SmartEntryEquitiesState> {
    override suspend fun emit(value: SmartEntryEquitiesState) {
        downstream.emit(value.isSuccess)
    }
}
