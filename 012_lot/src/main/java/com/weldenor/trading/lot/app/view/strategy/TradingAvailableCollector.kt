/*
 * Maps each state to one Boolean: true only when time-based trading is available and no task is
 * running.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TradingAvailableCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<FourtyFiveDTEState> {
    override suspend fun emit(value: FourtyFiveDTEState) {
        downstream.emit(value.timeBasedTradingAvailable && !value.taskRunning)
    }
}
