/*
 * Turns a flow of strategy states into a flow of their messages. Each collect call collects the
 * source through a new StateMessageCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** State messages */
internal class StateMessageFlow(
    private val source: Flow<FourtyFiveDTEState>
) : Flow<StrategyMessage> {
    /**
     * Nothing is filtered, so equal messages in a row are each emitted.
     */
    override suspend fun collect(collector: FlowCollector<StrategyMessage>) =
        source.collect(StateMessageCollector(collector))
}
