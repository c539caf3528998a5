/*
 * Runs the strategy's strike finder for the long leg, using the given market, right, option list,
 * target price and tolerance.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.desk.Market

class RunLongStrikeFinder(
    private val strategy: MMSStrategy,
    private val market: Market,
    private val right: Right,
    private val options: List<Option>,
    private val targetPriceLong: Double?,
    private val maxDeviationLong: Double?,
) {
    suspend fun execute() {
        // The two !! assertions need both long values to be set; if either is null, a
        // NullPointerException is thrown before any search.
        strategy.runStrikeFinder(
            market = market,
            leg = MMSStrategy.StrikeLeg.LONG,
            right = right,
            options = options,
            targetPrice = targetPriceLong!!,
            tolerance = maxDeviationLong!!,
        )
    }
}
