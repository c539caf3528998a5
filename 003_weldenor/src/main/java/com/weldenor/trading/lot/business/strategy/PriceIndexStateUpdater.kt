/*
 * Writes a price index value into the strategy's shared state flow; update applies the copy
 * atomically, retrying if another coroutine changes state meanwhile, so other fields survive.
 */
package com.weldenor.trading.lot.business.strategy

import kotlinx.coroutines.flow.update

internal class PriceIndexStateUpdater(
    private val strategy: VannaStrategy
) {
    suspend fun handle(pi: PriceIndex) {
        strategy.state.update {
            it.copy(priceIndex = pi.value)
        }
    }
}
