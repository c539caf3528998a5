/*
 * Exposes a view-state flow as a Boolean flow; each collection re-collects upstream, emitting
 * negated taskRunning values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotTaskRunningFlow(
    private val upstream: Flow<OpeningStockViewState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NotTaskRunningCollector(collector))
    }
}
