/*
 * Presents the upstream view states as a cold flow of quantityLongCall values; each collect starts
 * a new upstream collection through a fresh QuantityLongCallCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuantityLongCallFlow(
    private val upstream: Flow<SmartEntryViewState>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(QuantityLongCallCollector(collector))
    }
}
