/*
 * Exposes inverted canStartTrade values as a Boolean flow, and each collect call starts its own
 * collection of upstream through NotCanStartTradeCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotCanStartTradeFlow(
    private val upstream: Flow<MMSViewState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            NotCanStartTradeCollector(
                collector
            )
        )
    }
}
