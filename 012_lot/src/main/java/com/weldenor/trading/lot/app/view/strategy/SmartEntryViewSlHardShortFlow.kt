package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each state to its short-put hard stop loss.
class SmartEntryViewSlHardShortFlow(private val source: Flow<SmartEntryViewState>) : Flow<Double?> {
    /**
     * Cold flow: each collect starts a new collection of source, and every source state yields
     * exactly one value, nulls included.
     */
    override suspend fun collect(collector: FlowCollector<Double?>) =
        source.collect(SmartEntryViewSlHardShortCollector(collector))
}
