/*
 * Maps a state flow to long-call price strings; each collect call subscribes to the source and
 * wraps the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongCallPriceFlow(
    private val source: Flow<SmartEntryOptionsViewState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LongCallPriceCollector(collector))
    }
}
