/*
 * Maps a pane-state flow to its nullable strategyFilter values by collecting upstream through a
 * StrategyFilterCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StrategyFilterFlow constructor(
    private val upstream: Flow<TradesPaneState>
) : Flow<String?> {

    /**
     * This suspends until upstream completes or fails.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(
            StrategyFilterCollector(collector)
        )
    }
}
