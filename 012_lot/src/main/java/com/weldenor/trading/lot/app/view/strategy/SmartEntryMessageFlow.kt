/*
 * Projects each upstream state to its message, emitting one StrategyMessage per state, so
 * collection lasts as long as the upstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryMessageFlow(
    private val upstream: Flow<SmartEntryEquitiesState>
) : Flow<StrategyMessage> {
    override suspend fun collect(collector: FlowCollector<StrategyMessage>) {
        upstream.collect { collector.emit(it.message) }
    }
}
