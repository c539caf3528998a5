/*
 * Holds the option list, the short-leg target price and the allowed deviation, and on execute
 * passes them unchanged to the strategy's findStrike, returning whatever it finds.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option
import kotlinx.coroutines.CoroutineScope

internal class ShortStrikeLookup(
    private val strategy: VannaStrategy,
    private val options: List<Option>,
    private val targetPriceShort: Double,
    private val maxDeviationShort: Double
) {
    suspend fun execute(scope: CoroutineScope) = strategy.findStrike(options, targetPriceShort, maxDeviationShort)
}
