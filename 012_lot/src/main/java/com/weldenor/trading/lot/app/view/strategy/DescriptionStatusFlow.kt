/*
 * Adapts a stream of IncomeTradeState into a Boolean stream by wrapping each downstream collector
 * in a DescriptionStatusCollector when collection begins.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DescriptionStatusFlow(
    private val source: Flow<IncomeTradeState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(DescriptionStatusCollector(downstream = collector))
}
