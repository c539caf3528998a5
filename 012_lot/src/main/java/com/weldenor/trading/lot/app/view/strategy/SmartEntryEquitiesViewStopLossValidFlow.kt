/*
 * Exposes stop-loss validity from a SmartEntryEquitiesState flow as a Boolean flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryEquitiesViewStopLossValidFlow(private val source: Flow<SmartEntryEquitiesState>)
    : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Suspends until the source completes, and exceptions from the source propagate to the
        // caller.
        source.collect(SmartEntryEquitiesViewStopLossValidFlowCollector(collector))
    }
}
