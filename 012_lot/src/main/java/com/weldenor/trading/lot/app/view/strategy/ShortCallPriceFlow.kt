/*
 * Exposes the short call strike's display price of every upstream view state as a String flow,
 * mapped by ShortCallPriceCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShortCallPriceFlow(private val upstream: Flow<SmartEntryOptionsViewState>): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ShortCallPriceCollector<SmartEntryOptionsViewState>(collector))
    }
}
