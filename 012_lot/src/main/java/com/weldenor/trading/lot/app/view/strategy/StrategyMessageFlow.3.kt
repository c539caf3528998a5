/*
 * Exposes the messages of a ZeroDTEOpeningPutIWMState stream as a flow of its own. Each collect
 * subscribes to the source through a StrategyMessageCollector, which emits one message per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StrategyMessageFlow(
    private val source: Flow<ZeroDTEOpeningPutIWMState>,
) : Flow<StrategyMessage?> {
    override suspend fun collect(collector: FlowCollector<StrategyMessage?>) {
        source.collect(StrategyMessageCollector(collector))
    }
}
