/*
 * Turns each MMSViewState from the upstream flow into its priceIndexDisplay text, keeping upstream
 * order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PriceIndexDisplayFlow(
    private val upstream: Flow<MMSViewState>
) : Flow<String>
{
    override suspend fun collect(collector: FlowCollector<String>)
    {
        val flow: Flow<MMSViewState> = upstream

        // Each collect call collects upstream again, and equal strings in a row are emitted again
        // rather than skipped.
        flow.collect {
            collector.emit(it.priceIndexDisplay)
        }
    }
}
