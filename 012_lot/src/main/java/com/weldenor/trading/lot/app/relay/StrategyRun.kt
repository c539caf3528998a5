/*
 * Executes the strategy on the chosen rows, using the account and transmit flag from the
 * parameters, and passes it a callback that cancels orders by id. However execution ends, the
 * finally block first cancels the live-state collector job and then writes a terminal status.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemRow
import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemParams
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategyPhase

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

private class StrategyRun(
    private val strategy: EquityGrowthSystemStrategy,
    private val rowsToRun: List<EquityGrowthSystemRow>,
    private val params: StrategyParams,
    private val collector: Job,
) {

    suspend fun run() {
        try {
            // Any other StrategyParams type throws ClassCastException here, and the finally block
            // still runs.
            val work = params as EquityGrowthSystemParams
            strategy.execute(rowsToRun, work.accountId, work.transmitToExchange) { orderId: Int ->
                OrderCancellation().cancel(orderId)
            }
        } finally {
            // Stop mirroring live state and publish the final phase, whether the run ended normally or not
            collector.cancel()
            // An Error status maps to ERROR, and every other status maps to INACTIVE, including
            // one left mid-run by an exception.
            val terminal = when (strategy.state.value.status) {
                is StrategyStatus.Error -> StrategyPhase.ERROR
                else -> StrategyPhase.INACTIVE
            }
            with(EquityGrowthSystemRemoteBinding) {
                status.update {
                    // The state is projected without parameters, then the phase is forced and any
                    // error message is cleared.
                    project(strategy.state.value, null).copy(phase = terminal, errorMessage = null)
                }
            }
        }
    }
}
