/*
 * Passes the message of each view state to the downstream collector, suspending until that
 * collector has handled it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.coroutines.flow.FlowCollector

class StrategyMessageCollector(
    private val downstream: FlowCollector<StrategyMessage>): FlowCollector<SmartEntryOptionsViewState> {

    override suspend fun emit(value: SmartEntryOptionsViewState) {

        downstream.emit(value.message)
    }
}
