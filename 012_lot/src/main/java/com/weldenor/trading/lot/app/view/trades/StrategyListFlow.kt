/*
 * Maps a pane-state flow to all strategies listed in its filter, emitting once per state even when
 * the list is unchanged.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.StrategyDB
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StrategyListFlow(private val source: Flow<TradesPaneState>) : Flow<List<StrategyDB>> {
    override suspend fun collect(collector: FlowCollector<List<StrategyDB>>) {
        source.collect(AllStrategiesCollector(collector))
    }
}
