package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each state to its short-put maximum deviation.
class SmartEntryViewMaxDeviationFlow(private val source: Flow<SmartEntryViewState>) : Flow<Double?> {
    /**
     * Each collect restarts source; every state maps to one emission, including null deviations.
     */
    override suspend fun collect(collector: FlowCollector<Double?>) =
        source.collect(SmartEntryViewMaxDeviationCollector(collector))
}
