/*
 * Passes on only the message of each ZeroDTEOpeningPutIWMState to the wrapped collector, so
 * downstream receives one nullable StrategyMessage per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.FlowCollector

class StrategyMessageCollector(
    private val collector: FlowCollector<StrategyMessage?>,
) : FlowCollector<ZeroDTEOpeningPutIWMState> {
    override suspend fun emit(value: ZeroDTEOpeningPutIWMState) {
        collector.emit(value.message)
    }
}
