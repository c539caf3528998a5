/*
 * Forwards each SpxIronCondorState's stats to a downstream collector, so stats consumers never see
 * the rest of the state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SpxIronCondorStats
import kotlinx.coroutines.flow.FlowCollector

class StatsCollector(private val downstream: FlowCollector<SpxIronCondorStats>) : FlowCollector<SpxIronCondorState> {

    override suspend fun emit(value: SpxIronCondorState) {
        downstream.emit(value.stats)
    }
}
