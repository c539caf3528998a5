/*
 * Wraps a SmartEntryViewState flow as a String flow. Each collect runs the source again through a
 * ShortPutSymbolFlowCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShortPutSymbolFlow(private val source: Flow<SmartEntryViewState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ShortPutSymbolFlowCollector(collector))
    }
}
