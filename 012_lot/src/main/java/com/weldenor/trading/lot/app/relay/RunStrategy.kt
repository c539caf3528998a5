package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.strategy.TitanRow
import com.weldenor.trading.lot.business.strategy.TitanStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.relayclient.model.StrategyPhase
import com.weldenor.trading.lot.relayclient.model.TitanParams

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

/**
 * Runs [TitanStrategy.execute] over the given rows, cancelling orders through TWS. When the run
 * ends, stops the state collector and publishes the final phase.
 */
internal suspend fun runStrategy(
    strategy: TitanStrategy,
    rowsToRun: List<TitanRow>,
    params: TitanParams,
    collector: Job,
) {
    // Each order the strategy asks to cancel goes through TWS, or is skipped without a TWS
    // manager.
    try {
        strategy.execute(rowsToRun, params.accountId, params.transmitToExchange) { orderId -> cancelOrderTask(orderId) }
    } finally {
        // The finally block runs on normal return, failure and cancellation alike, so the
        // collector is always stopped and a final phase always published.
        collector.cancel()
        // A run whose status is an error reports ERROR; otherwise the finished run reads INACTIVE.
        val finalPhase = if (strategy.state.value.status is StrategyStatus.Error) StrategyPhase.ERROR else StrategyPhase.INACTIVE
        // The status is recomputed from the latest state here instead of the collector's last
        // emission, so it cannot be overwritten by a late snapshot from the stopped collector.
        TitanRemoteBinding.status.update { TitanRemoteBinding.project(strategy.state.value, null).copy(finalPhase, null) }
    }
}
