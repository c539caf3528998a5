/*
 * Exposes a view-state flow as its quantityLongPut values, collecting the upstream flow through
 * the collector adapter only when collected itself.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class Lambda4QuantityLongPutFlow(
    private val flow: Flow<SmartEntryOptionsViewState>
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        flow.collect(Lambda4QuantityLongPutCollector(collector))
    }
}
