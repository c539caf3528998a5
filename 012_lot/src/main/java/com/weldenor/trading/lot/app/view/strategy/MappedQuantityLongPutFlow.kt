/*
 * Exposes the quantityLongPut field of a state flow as an Int flow; nothing runs until collect,
 * which then collects the upstream through a mapping collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedQuantityLongPutFlow(
    private val upstream: Flow<SmartEntryViewState>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MappedQuantityLongPutCollector(collector))
    }
}
