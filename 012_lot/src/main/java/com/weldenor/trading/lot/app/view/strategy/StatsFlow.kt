/*
 * Presents a state stream as a stream of SpxIronCondorStats, one stats value per state in source
 * order, through StatsCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SpxIronCondorStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatsFlow(private val source: Flow<SpxIronCondorState>) : Flow<SpxIronCondorStats> {
    override suspend fun collect(collector: FlowCollector<SpxIronCondorStats>) {
        source.collect(StatsCollector(collector))
    }
}
