/*
 * Binds a market and a date so the SPX iron condor volume filter can be computed later through
 * run.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import kotlinx.datetime.LocalDate

internal class VolumeFilterComputation(
    private val market: Market,
    private val today: LocalDate,
) {
    /**
     * Returns compute's Outcome unchanged; nothing is cached, so each call computes again.
     */
    suspend fun run(): Outcome<SpxIronCondorVolumeFilter.VolumeZ, StrategyMessage> =
        SpxIronCondorVolumeFilter.compute(market, today)
}
