/*
 * Turns each MMSViewState from the upstream flow into its shortPriceDisplay text, in upstream
 * order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShortPriceDisplayFlow(
    private val upstream: Flow<MMSViewState>
) : Flow<String>
{
    override suspend fun collect(collector: FlowCollector<String>)
    {
        val flow: Flow<MMSViewState> = upstream

        // Emission is sequential: upstream waits for each emit to return before producing the next
        // state.
        flow.collect {
            collector.emit(it.shortPriceDisplay)
        }
    }
}
