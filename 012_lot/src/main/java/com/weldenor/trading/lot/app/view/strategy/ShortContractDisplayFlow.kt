/*
 * Turns each MMSViewState from the upstream flow into its shortContractDisplay text, one string
 * per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShortContractDisplayFlow(
    private val upstream: Flow<MMSViewState>
) : Flow<String>
{
    override suspend fun collect(collector: FlowCollector<String>)
    {
        val flow: Flow<MMSViewState> = upstream

        flow.collect {
            // Upstream errors and cancellation reach the collector unchanged, since no catch or
            // buffering wraps this emit.
            collector.emit(it.shortContractDisplay)
        }
    }
}
