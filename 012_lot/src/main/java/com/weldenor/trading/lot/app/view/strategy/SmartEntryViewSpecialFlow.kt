package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [SmartEntryViewState] to whether the view is disconnected.
 */
internal class SmartEntryViewSpecialFlow(
    private val upstream: Flow<SmartEntryViewState>,
) : Flow<Boolean> {
    /**
     * Each collect subscribes upstream afresh; one negated connected flag is emitted per state,
     * unfiltered.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SmartEntryViewSpecialFlowCollector(collector))
    }
}
