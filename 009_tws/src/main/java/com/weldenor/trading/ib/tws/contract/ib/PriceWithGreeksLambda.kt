/*
 * Takes one reading of an option's price and greeks. It resolves the contract through the manager,
 * requests market data on the given connection, and keeps only option computation ticks for that
 * option. The first tick passing priceWithGreeksPredicate is mapped into a PriceWithGreeks. A
 * non-null timestamp raises an error instead.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow
import com.weldenor.trading.ib.tws.price.ch.toSingleContractTickData
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.timeout

internal class PriceWithGreeksLambda(
    private val timestamp: Instant?,
    private val manager: TwsContractManager,
    private val option: Option,
    private val timeout: Duration
) {
    suspend operator fun invoke(con: TwsConnection): PriceWithGreeks? {
        if (timestamp != null) {
            error("not yet implemented")
        }
        val twsContract = manager.fetchContractDetails(option)
        return try {
            val ticks = con.marketData(twsContract)

            val filtered = OptionTickFlow(ticks.toSingleContractTickData(option))
            // Gives up when no matching tick arrives within the timeout.
            val om = filtered.timeout(timeout).first(priceWithGreeksPredicate())
                    as IChMarketDataFlow.OptionComputationTickData

            // The timestamp comes from now() at mapping time, not from the tick.
            PriceWithGreeks(
                now(),
                om.optPrice,
                om.delta,
                om.gamma,
                om.vega,
                om.theta,
                om.underlyingPrice,
                om.impliedVolatility,
                om.pvDividend,
            )
        } catch (te: TimeoutCancellationException) {
            // A timeout yields null, but other failures still propagate, including those from
            // fetchContractDetails, which runs outside the try.
            null
        }
    }
}
