/*
 * Turns a stream of possibly missing markets into booleans, one per market, emitting true when the
 * market is null or unhealthy.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MarketHealthyFlow(
    private val source: Flow<Market?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(MarketHealthyCollector(collector))
    }
}
