/*
 * Maps each IWMState from the source flow to its message field, with one downstream emit per
 * upstream value.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StrategyMessageFlow(private val source: Flow<IWMState>) : Flow<StrategyMessage> {
    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        // Each call to collect collects the source again.
        source.collect(StrategyMessageFlowCollector(collector))
    }
}
