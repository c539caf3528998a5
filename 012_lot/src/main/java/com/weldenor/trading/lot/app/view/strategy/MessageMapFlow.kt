/*
 * Exposes a flow of MagicMahomesState as a flow of the message carried by each state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessageMapFlow(private val source: Flow<MagicMahomesState>) : Flow<StrategyMessage> {
    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        // Each collect runs a new collection of the source, and messages pass straight through in
        // source order without buffering.
        source.collect(MessageMapCollector(collector))
    }
}
