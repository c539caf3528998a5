/*
 * Copies a price index's value into the strategy state and keeps all other fields.
 */
package com.weldenor.trading.lot.business.strategy

import kotlinx.coroutines.flow.update

class UpdatePriceIndex(
    private val strategy: MMSStrategy,
) {
    suspend fun update(pi: PriceIndex) {
        strategy.state.update { it.copy(priceIndex = pi.value) }
    }
}
