/*
 * Mirrors the strategy's state into the relay status by collecting it with a StatusCollector bound
 * to the run's parameters.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemStrategy
import com.weldenor.trading.lot.relayclient.model.StrategyParams

private class StateWatcher(
    private val strategy: EquityGrowthSystemStrategy,
    private val params: StrategyParams,
) {
    suspend fun watch() {
        strategy.state.collect(StatusCollector(params))
    }
}
