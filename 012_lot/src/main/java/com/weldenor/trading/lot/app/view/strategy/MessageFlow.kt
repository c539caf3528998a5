/*
 * Presents a stream of SpxIronCondorState as a stream of their messages, one per state, by
 * wrapping the collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessageFlow(private val source: Flow<SpxIronCondorState>) : Flow<StrategyMessage> {
    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        // Each call to collect starts a separate collection of source.
        source.collect(MessageCollector(collector))
    }
}
