package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * One-to-one converter of the state flow to the flow of type StrategyMessage.
 */
internal class ZeroDTEOpeningPut21ViewMessageFlow(private val flow: Flow<ZeroDTEOpeningPut21State>): Flow<StrategyMessage> {

    /**
     * Cold and one-to-one: every state emits its message, so an unchanged message is emitted
     * again.
     */
    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {

        flow.collect { collector.emit(it.message) }
    }
}
