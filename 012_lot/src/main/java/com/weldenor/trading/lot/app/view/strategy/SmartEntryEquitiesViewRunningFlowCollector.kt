/*
 * Forwards each state's running flag downstream, one Boolean per state, with repeated values still
 * emitted.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryEquitiesViewRunningFlowCollector(private val collector: FlowCollector<Boolean>) :
        FlowCollector<SmartEntryEquitiesState> {

    override suspend fun emit(value: SmartEntryEquitiesState) {
        collector.emit(value.running)
    }
}
