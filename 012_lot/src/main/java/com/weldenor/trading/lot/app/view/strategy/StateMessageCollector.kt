/*
 * Forwards only the message of each strategy state to the downstream collector. Consumers see
 * messages without the rest of the state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

import kotlinx.coroutines.flow.FlowCollector

/** State messages */
internal class StateMessageCollector(
    private val downstream: FlowCollector<StrategyMessage>
) : FlowCollector<FourtyFiveDTEState> {
    override suspend fun emit(value: FourtyFiveDTEState) = downstream.emit(value.message)
}
