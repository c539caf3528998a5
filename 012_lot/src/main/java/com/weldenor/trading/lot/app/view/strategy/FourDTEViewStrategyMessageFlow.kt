/*
 * Wraps a strategy-message flow so that every collection passes through
 * FourDTEViewStrategyMessageCollector before it reaches the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewStrategyMessageFlow(
    private val upstream: Flow<StrategyMessage>
) : Flow<StrategyMessage> {

    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        // A new wrapper is built for each collect call, as in the health flow.
        upstream.collect(FourDTEViewStrategyMessageCollector(collector))
    }
}
