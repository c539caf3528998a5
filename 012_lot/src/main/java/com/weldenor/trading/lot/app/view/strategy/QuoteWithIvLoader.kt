/*
 * Fetches an option's price and its Greeks concurrently and combines them into one quote carrying
 * the price and implied volatility. It fails with IllegalStateException when either value is
 * missing.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.time.Duration.Companion.seconds

internal class QuoteWithIvLoader(
    private val option: Option,
    private val market: Market,
) {
    suspend fun load(): EarningsVolaEdgePane.QuoteWithIv = coroutineScope {
        // Both requests start before either is awaited, and each gets a 20-second limit.
        val priceJob = async { market.prices.getOptionPrice(option, 20.seconds) }
        val greeksJob = async { market.prices.getOptionGreeks(option, 20.seconds) }

        // A missing price throws here, and coroutineScope then cancels the pending Greeks request.
        val price = priceJob.await()?.price
            ?: error("kein Preis für ${option.symbol}")

        val greeks = greeksJob.await()
        // A null Greeks result and a null implied volatility both end in this same error.
        val iv = greeks?.impliedVolatility?.toDouble()
            ?: error("keine IV für ${option.symbol}")

        EarningsVolaEdgePane.QuoteWithIv(price, iv)
    }
}
