/*
 * Wraps a P&L result flow so that each collection routes upstream results through a
 * PreparedResultsCollector bound to the given Prepared value.
 */
package com.weldenor.trading.lot.business.pnl.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PreparedResultsFlow(
    private val upstream: Flow<PnlResult>,
    private val prepared: PnlEngine.Prepared,
) : Flow<PnlResult> {
    override suspend fun collect(collector: FlowCollector<PnlResult>) {
        upstream.collect(PreparedResultsCollector(collector, prepared))
    }
}
