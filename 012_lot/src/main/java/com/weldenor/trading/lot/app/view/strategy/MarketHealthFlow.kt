/*
 * Turns a flow of markets into a flow of flags that are true when a market is missing or
 * unhealthy. It does this by collecting the source through MarketHealthCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Is the market missing or unhealthy */
internal class MarketHealthFlow(
    private val source: Flow<Market?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(MarketHealthCollector(collector))
}
