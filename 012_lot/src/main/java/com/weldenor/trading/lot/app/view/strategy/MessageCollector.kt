/*
 * Adapts a StrategyMessage collector to take SpxIronCondorState values, passing on only each
 * state's message.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.FlowCollector

class MessageCollector(private val downstream: FlowCollector<StrategyMessage>) : FlowCollector<SpxIronCondorState> {

    override suspend fun emit(value: SpxIronCondorState) {
        downstream.emit(value.message)
    }
}
