/*
 * Forwards each state's stopLoss.valid flag downstream, and emit suspends until the downstream
 * collector has handled it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryEquitiesViewStopLossValidFlowCollector(
        private val collector: FlowCollector<Boolean>) : FlowCollector<SmartEntryEquitiesState> {

    override suspend fun emit(value: SmartEntryEquitiesState) {
        collector.emit(value.stopLoss.valid)
    }
}
