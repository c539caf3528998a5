/*
 * Exposes the ticker symbols of a SmartEntryEquitiesState flow as a flow of nullable strings.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TickerSymbolFlow(private val source: Flow<SmartEntryEquitiesState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call re-collects source, passing every state through TickerMapCollector.
        source.collect(TickerMapCollector<SmartEntryEquitiesState>(collector))
    }
}
