/*
 * Turns a flow of IncomeTradeState values into a flow of their error flags, emitting one Boolean
 * per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@PublishedApi
internal class ErrorFlow(private val source: Flow<IncomeTradeState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection of this flow collects the source anew through a fresh mapping collector.
        this.source.collect(ErrorMapCollector(collector))
    }
}
