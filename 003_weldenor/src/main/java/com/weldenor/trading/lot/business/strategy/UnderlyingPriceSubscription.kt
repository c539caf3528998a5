package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import java.util.concurrent.CancellationException

/**
 * Überträgt den Kurs des Basiswerts fortlaufend in den State.
 *
 * Marktdatenfehler lassen die Strategie scheitern.
 */
internal suspend fun SmartEntryOptionsStrategy.collectUnderlyingPrice(
    market: Market,
    underlying: SmartEntryUnderlying
) {
    try {
        market.prices.getUnderlyingPriceFlow(underlying.contract).collect(UnderlyingPriceCollector(this))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        fail(StrategyMessage.NoMarketData(underlying.contract.symbol), e)
    }
}
