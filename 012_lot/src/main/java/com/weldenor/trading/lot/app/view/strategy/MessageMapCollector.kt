/*
 * Adapts a collector of strategy messages to accept MagicMahomesState values, passing on only each
 * state's message.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.FlowCollector

class MessageMapCollector(private val downstream: FlowCollector<StrategyMessage>): FlowCollector<MagicMahomesState> {
    override suspend fun emit(value: MagicMahomesState) {
        downstream.emit(value.message)
    }
}
