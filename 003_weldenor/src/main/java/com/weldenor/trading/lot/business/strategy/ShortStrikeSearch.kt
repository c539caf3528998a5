/*
 * Holds the market, right, option list, short-leg target price and allowed deviation. On each call
 * it passes them to the strategy's strike finder as the SHORT leg.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.desk.Market

private class ShortStrikeSearch(
    private val strategy: MMSStrategy,
    private val market: Market,
    private val right: Right,
    private val options: List<Option>,
    private val targetPriceShort: Double,
    private val maxDeviationShort: Double,
) {
    /**
     * Suspends until runStrikeFinder returns and gives its caller no result.
     */
    suspend operator fun invoke() {
        strategy.runStrikeFinder(
            market, MMSStrategy.StrikeLeg.SHORT, right, options, targetPriceShort, maxDeviationShort,
        )
    }
}
