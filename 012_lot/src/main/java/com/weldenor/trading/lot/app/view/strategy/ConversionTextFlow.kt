package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each state to the conversion rate text shown in the view.
class ConversionTextFlow(private val upstream: Flow<SmartEntryStocksState>) : Flow<String> {
    /**
     * Cold flow: each collect starts a fresh upstream collection with a new collector, so nothing
     * is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ConversionTextFlowCollector(collector))
    }
}
