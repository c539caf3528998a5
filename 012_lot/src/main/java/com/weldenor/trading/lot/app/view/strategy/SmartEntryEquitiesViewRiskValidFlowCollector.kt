/*
 * Forwards each state's risk.valid flag downstream, one Boolean per state, with repeated values
 * still emitted.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryEquitiesViewRiskValidFlowCollector(
        private val collector: FlowCollector<Boolean>) : FlowCollector<SmartEntryEquitiesState> {

    override suspend fun emit(value: SmartEntryEquitiesState) {
        collector.emit(value.risk.valid)
    }
}
