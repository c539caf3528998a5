/*
 * Maps a state flow to long-call option symbols, collecting the source once for each collect call
 * through LongCallSymbolCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongCallSymbolFlow(
    private val source: Flow<SmartEntryOptionsViewState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LongCallSymbolCollector(collector))
    }
}
