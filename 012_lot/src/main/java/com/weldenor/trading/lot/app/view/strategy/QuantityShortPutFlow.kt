/*
 * Lazily maps a view-state flow to short-put quantities: each collect runs upstream through
 * QuantityShortPutCollector, one value per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuantityShortPutFlow(private val upstream: Flow<SmartEntryViewState>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(QuantityShortPutCollector(collector))
    }
}
