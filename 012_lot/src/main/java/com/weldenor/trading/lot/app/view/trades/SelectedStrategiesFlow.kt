/*
 * Maps a pane-state flow to its selected-strategy lists; each collect starts its own collection of
 * the source, so nothing is cached or shared.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.StrategyDB
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedStrategiesFlow(private val source: Flow<TradesPaneState>) : Flow<List<StrategyDB>> {
    override suspend fun collect(collector: FlowCollector<List<StrategyDB>>) {
        source.collect(SelectedStrategiesCollector(collector))
    }
}
