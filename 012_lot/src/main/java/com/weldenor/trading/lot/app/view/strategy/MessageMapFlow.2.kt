/*
 * Projects each upstream view state to its message, so collectors see only the messages.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessageMapFlow(
    private val flow: Flow<OpeningStockViewState>,
) : Flow<StrategyMessage> {

    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        // Collection is cold: each collector restarts the upstream flow, and equal consecutive
        // messages are emitted again.
        flow.collect { data ->
            collector.emit(data.message)
        }
    }

}
