/*
 * Passes each received state's stats downstream, emitting null as is rather than skipping it, and
 * suspends while downstream handles it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SpxIronCondorStats
import kotlinx.coroutines.flow.FlowCollector

class StatsFlowCollector(private val downstream: FlowCollector<SpxIronCondorStats?>): FlowCollector<SpxIronCondorState> {
    override suspend fun emit(value: SpxIronCondorState) = downstream.emit(value.stats)
}
