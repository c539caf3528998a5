/*
 * Exposes the running flag of a SmartEntryEquitiesState flow as a Boolean flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryEquitiesViewRunningFlow(private val source: Flow<SmartEntryEquitiesState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Wrapping the downstream collector turns each source emission into exactly one Boolean.
        source.collect(SmartEntryEquitiesViewRunningFlowCollector(collector))
    }
}
