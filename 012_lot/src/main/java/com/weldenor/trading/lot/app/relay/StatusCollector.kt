/*
 * Turns each strategy state the collector receives into the relay status. Each state is projected
 * together with the run's parameters and then written into the status of
 * EquityGrowthSystemRemoteBinding.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.strategy.state.EquityGrowthSystemStrategyState
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemParams
import com.weldenor.trading.lot.relayclient.model.StrategyParams

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StatusCollector(private val params: StrategyParams) :
    FlowCollector<EquityGrowthSystemStrategyState> {

    override suspend fun emit(value: EquityGrowthSystemStrategyState) {
        with(EquityGrowthSystemRemoteBinding) {
            // The cast throws ClassCastException when params is not EquityGrowthSystemParams. The
            // previous status is ignored and replaced by the projection.
            status.update { project(value, params as EquityGrowthSystemParams) }
        }
    }
}
