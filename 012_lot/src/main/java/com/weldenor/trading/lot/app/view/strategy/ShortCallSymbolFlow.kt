/*
 * Exposes each upstream view state's short call option symbol as a String flow, with empty text
 * when no strike or option is set.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShortCallSymbolFlow(private val upstream: Flow<SmartEntryOptionsViewState>): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect runs its own upstream collection.
        upstream.collect(ShortCallSymbolCollector<SmartEntryOptionsViewState>(collector))
    }
}
