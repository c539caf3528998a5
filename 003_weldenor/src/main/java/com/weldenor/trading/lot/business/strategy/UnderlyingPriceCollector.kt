/*
 * Copies each emitted underlying price into the shared strategy state.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.MarketPrice
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Übernimmt den Kurs des Basiswerts in den SmartEntry-State. */
internal class UnderlyingPriceCollector(
    private val strategy: SmartEntryOptionsStrategy
) : FlowCollector<MarketPrice> {
    override suspend fun emit(value: MarketPrice) {
        // update retries the copy atomically, so fields written concurrently by other jobs are
        // kept.
        strategy.state.update {
            it.copy(underlyingPrice = value.price)
        }
    }
}
