/*
 * Turns an OptionOmegaState flow into a Boolean flow by sending each collection through a
 * FailedResultsCollector, so downstream gets one flag per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FailedResultsFlow(private val upstream: Flow<OptionOmegaState>) : Flow<Boolean> {
    public override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FailedResultsCollector(collector))
    }
}
