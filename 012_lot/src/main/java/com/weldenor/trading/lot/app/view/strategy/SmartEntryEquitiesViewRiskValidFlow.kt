/*
 * Exposes risk validity from a SmartEntryEquitiesState flow as a Boolean flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryEquitiesViewRiskValidFlow(private val source: Flow<SmartEntryEquitiesState>)
    : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects the source again, with a new wrapping collector.
        source.collect(SmartEntryEquitiesViewRiskValidFlowCollector(collector))
    }
}
