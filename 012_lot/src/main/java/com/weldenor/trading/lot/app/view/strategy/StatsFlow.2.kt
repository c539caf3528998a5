/*
 * Projects the source state flow onto its nullable stats, so collectors get one value per state,
 * null included.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SpxIronCondorStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatsFlow(private val source: Flow<SpxIronCondorState>): Flow<SpxIronCondorStats?> {
    override suspend fun collect(collector: FlowCollector<SpxIronCondorStats?>) {
        // Each collect call re-collects source through a new wrapper collector.
        source.collect(StatsFlowCollector(collector))
    }
}
