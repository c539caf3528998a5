/*
 * Sends each message of a StrategyMessage flow through a ClosingPutStrategyMessageCollector before
 * it reaches the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClosingPutStrategyMessageFlow(private val flow: Flow<StrategyMessage>) : Flow<StrategyMessage> {
    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        // Collection runs in the caller's coroutine and suspends until the source flow completes.
        flow.collect(ClosingPutStrategyMessageCollector(collector))
    }
}
